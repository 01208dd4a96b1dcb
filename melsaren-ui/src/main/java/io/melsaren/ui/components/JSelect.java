/*
 * Builds a form select field as a RenderNode tree. Fluent setters record the label, the selection,
 * the option list and the display flags in mutable fields, and renderNode reads them all at once.
 * It emits a label element wrapping a native select, plus optional chips, a filter input, a clear
 * button and a bottom message row. Most settings are also written as data-jv-select-* attributes
 * on the root, so client-side code can read the configuration from the markup. Selection is held
 * both as one value and as a list of values, and the selected and selectedCount helpers decide
 * which counts, depending on the multiple flag. Nothing is rendered before renderNode, so setters
 * can be called in any order, and a repeated setter replaces the earlier value.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Select/field component.
 */
public final class JSelect implements JvComponent {
    /**
     * Every String setter maps null to an empty string, so these fields are never null. A blank
     * string means the matching feature is left out when rendering.
     */
    private String label = "";
    private String name = "";
    /**
     * Single selected value. In multiple mode a non-blank value still counts as selected,
     * alongside the values list.
     */
    private String value = "";
    private String placeholder = "";
    private String hint = "";
    private String error = "";
    private String variant = "";
    private String behavior = "";
    private String newValueMode = "";
    private String displayValue = "";
    /**
     * Property names passed to the client through the data-jv-select-option-* attributes. They can
     * be set to empty strings, but never to null.
     */
    private String optionLabel = "label";
    private String optionValue = "value";
    private String optionDisable = "disable";
    /**
     * Negative means no limit was set. Only zero or more is written as data-jv-select-max-values.
     */
    private int maxValues = -1;
    private boolean required = false;
    private boolean disabled = false;
    private boolean readonly = false;
    private boolean dense = false;
    private boolean rounded = false;
    private boolean square = false;
    private boolean dark = false;
    private boolean multiple = false;
    private boolean clearable = false;
    private boolean useInput = false;
    private boolean useChips = false;
    private boolean emitValue = false;
    private boolean mapOptions = false;
    private boolean optionsDense = false;
    private boolean optionsCover = false;
    private boolean disableTabSelection = false;
    private boolean counter = false;
    /**
     * Selected values for multiple mode. values() filters out null and blank entries, so none are
     * stored here.
     */
    private final List<String> values = new ArrayList<>();
    /**
     * Options in the order they were added. Duplicates are kept, and each one renders its own
     * option element.
     */
    private final List<Option> options = new ArrayList<>();
    /**
     * Extra root attributes in insertion order. Setting the same name again replaces its value
     * without moving its position.
     */
    private final Map<String, String> attrs = new LinkedHashMap<>();

    private JSelect() {
    }

    /**
     * Starts a select with a label and an empty name. A null label becomes empty, which renders no
     * label span.
     */
    public static JSelect create(String label) {
        JSelect select = new JSelect();
        select.label = label == null ? "" : label;
        return select;
    }

    /**
     * Starts a select with a name and no label, so the native select uses the name as its
     * aria-label.
     */
    public static JSelect named(String name) {
        return new JSelect().name(name);
    }

    public JSelect name(String n) {
        this.name = n == null ? "" : n;
        return this;
    }

    public JSelect label(String label) {
        this.label = label == null ? "" : label;
        return this;
    }

    public JSelect value(String v) {
        this.value = v == null ? "" : v;
        return this;
    }

    /**
     * Replaces the whole list rather than appending to it, and null input just clears it. Null and
     * blank entries are dropped, so a list of a, a blank string and b keeps only a and b.
     */
    public JSelect values(List<String> selectedValues) {
        this.values.clear();
        if (selectedValues != null) {
            selectedValues.stream().filter(v -> v != null && !v.isBlank()).forEach(this.values::add);
        }
        return this;
    }

    public JSelect placeholder(String p) {
        this.placeholder = p == null ? "" : p;
        return this;
    }

    public JSelect hint(String h) {
        this.hint = h == null ? "" : h;
        return this;
    }

    public JSelect error(String e) {
        this.error = e == null ? "" : e;
        return this;
    }

    public JSelect required(boolean r) {
        this.required = r;
        return this;
    }

    public JSelect required() {
        return required(true);
    }

    public JSelect disabled(boolean d) {
        this.disabled = d;
        return this;
    }

    public JSelect disabled() {
        return disabled(true);
    }

    public JSelect readonly(boolean r) {
        this.readonly = r;
        return this;
    }

    public JSelect readonly() {
        return readonly(true);
    }

    public JSelect variant(String v) {
        this.variant = v == null ? "" : v;
        return this;
    }

    public JSelect outlined() {
        return variant("outlined");
    }

    /**
     * outline and outlined are separate variants; addVariantAlias gives each one some of the
     * other's classes.
     */
    public JSelect outline() {
        return variant("outline");
    }

    public JSelect filled() {
        return variant("filled");
    }

    public JSelect standout() {
        return variant("standout");
    }

    public JSelect borderless() {
        return variant("borderless");
    }

    public JSelect dense(boolean d) {
        this.dense = d;
        return this;
    }

    public JSelect dense() {
        return dense(true);
    }

    public JSelect rounded(boolean r) {
        this.rounded = r;
        return this;
    }

    public JSelect rounded() {
        return rounded(true);
    }

    public JSelect square(boolean s) {
        this.square = s;
        return this;
    }

    public JSelect square() {
        return square(true);
    }

    public JSelect dark(boolean d) {
        this.dark = d;
        return this;
    }

    public JSelect dark() {
        return dark(true);
    }

    public JSelect multiple(boolean m) {
        this.multiple = m;
        return this;
    }

    public JSelect multiple() {
        return multiple(true);
    }

    public JSelect clearable(boolean c) {
        this.clearable = c;
        return this;
    }

    public JSelect clearable() {
        return clearable(true);
    }

    public JSelect useInput(boolean u) {
        this.useInput = u;
        return this;
    }

    public JSelect useInput() {
        return useInput(true);
    }

    public JSelect useChips(boolean u) {
        this.useChips = u;
        return this;
    }

    public JSelect useChips() {
        return useChips(true);
    }

    public JSelect emitValue(boolean e) {
        this.emitValue = e;
        return this;
    }

    public JSelect emitValue() {
        return emitValue(true);
    }

    public JSelect mapOptions(boolean m) {
        this.mapOptions = m;
        return this;
    }

    public JSelect mapOptions() {
        return mapOptions(true);
    }

    public JSelect optionsDense(boolean d) {
        this.optionsDense = d;
        return this;
    }

    public JSelect optionsDense() {
        return optionsDense(true);
    }

    public JSelect optionsCover(boolean c) {
        this.optionsCover = c;
        return this;
    }

    public JSelect optionsCover() {
        return optionsCover(true);
    }

    public JSelect disableTabSelection(boolean d) {
        this.disableTabSelection = d;
        return this;
    }

    public JSelect disableTabSelection() {
        return disableTabSelection(true);
    }

    public JSelect counter(boolean c) {
        this.counter = c;
        return this;
    }

    public JSelect counter() {
        return counter(true);
    }

    /**
     * Stored as given with no check. Any negative number behaves like the default and leaves out
     * the max attribute.
     */
    public JSelect maxValues(int maxValues) {
        this.maxValues = maxValues;
        return this;
    }

    public JSelect behavior(String behavior) {
        this.behavior = behavior == null ? "" : behavior;
        return this;
    }

    public JSelect menuBehavior() {
        return behavior("menu");
    }

    public JSelect dialogBehavior() {
        return behavior("dialog");
    }

    public JSelect newValueMode(String mode) {
        this.newValueMode = mode == null ? "" : mode;
        return this;
    }

    public JSelect addNewValues() {
        return newValueMode("add");
    }

    public JSelect addUniqueNewValues() {
        return newValueMode("add-unique");
    }

    public JSelect toggleNewValues() {
        return newValueMode("toggle");
    }

    public JSelect displayValue(String displayValue) {
        this.displayValue = displayValue == null ? "" : displayValue;
        return this;
    }

    public JSelect optionLabel(String prop) {
        this.optionLabel = prop == null ? "" : prop;
        return this;
    }

    public JSelect optionValue(String prop) {
        this.optionValue = prop == null ? "" : prop;
        return this;
    }

    public JSelect optionDisable(String prop) {
        this.optionDisable = prop == null ? "" : prop;
        return this;
    }

    /**
     * Null or blank names are ignored without an error, while a null value is stored as is.
     */
    public JSelect attr(String name, String value) {
        if (name != null && !name.isBlank()) {
            attrs.put(name, value);
        }
        return this;
    }

    /**
     * Adds the attribute with an empty value only when enabled is true. Passing false does not
     * remove an attribute set earlier.
     */
    public JSelect attr(String name, boolean enabled) {
        if (enabled) {
            attr(name, "");
        }
        return this;
    }

    public JSelect option(String val, String label) {
        return option(val, label, false);
    }

    /**
     * The Option constructor turns a null value or label into an empty string.
     */
    public JSelect option(String val, String label, boolean disabled) {
        options.add(new Option(val, label, disabled, false));
        return this;
    }

    /**
     * Same as option, but sets the html flag, which renders as data-jv-select-html on the option
     * element. The label is still added as a text child.
     */
    public JSelect htmlOption(String val, String label) {
        options.add(new Option(val, label, false, true));
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // Fixed classes and every data-jv-select setting go on the outer label element. The
        // with-input/without-input and single/multiple modifiers let styles target the layout
        // without reading data attributes.
        RenderNode root = RenderNode.element("label")
                .css("j-field").css("j-select")
                .css("jv-field").css("jv-select")
                .css("jv-select--" + (useInput ? "with-input" : "without-input"))
                .css("jv-select--" + (multiple ? "multiple" : "single"))
                .css("jv-field--auto-height")
                .attr("data-jv-component", "select")
                .attr("data-jv-select", true)
                .attr("data-jv-select-behavior", behavior)
                .attr("data-jv-select-new-value-mode", newValueMode)
                .attr("data-jv-select-option-label", optionLabel)
                .attr("data-jv-select-option-value", optionValue)
                .attr("data-jv-select-option-disable", optionDisable)
                .attr("data-jv-select-max-values", maxValues >= 0 ? String.valueOf(maxValues) : null)
                .attr("data-jv-select-multiple", multiple)
                .attr("data-jv-select-clearable", clearable)
                .attr("data-jv-select-use-input", useInput)
                .attr("data-jv-select-use-chips", useChips)
                .attr("data-jv-select-emit-value", emitValue)
                .attr("data-jv-select-map-options", mapOptions)
                .attr("data-jv-select-options-dense", optionsDense)
                .attr("data-jv-select-options-cover", optionsCover)
                .attr("data-jv-select-disable-tab-selection", disableTabSelection)
                .attr("aria-disabled", disabled ? "true" : null)
                .attr("aria-readonly", readonly ? "true" : null);
        // State classes are added after the fixed ones, and custom attrs are applied last, after
        // all built-in attributes.
        decorateField(root);
        JComponentSupport.attrs(root, attrs);

        RenderNode inner = RenderNode.element("div").css("jv-field__inner relative-position col self-stretch");
        RenderNode control = RenderNode.element("div")
                .css("jv-field__control relative-position row no-wrap")
                .attr("tabindex", disabled ? null : "-1");
        RenderNode controlContainer = RenderNode.element("div")
                .css("jv-field__control-container col relative-position row no-wrap");
        // A blank label renders no label span, so the required asterisk only appears when there is
        // a label to attach it to.
        if (!label.isBlank()) {
            RenderNode labelNode = RenderNode.element("span").css("j-field__label").css("jv-field__label").textChild(label);
            if (required) {
                labelNode.child(RenderNode.element("span").css("j-field__required").attr("aria-hidden", "true").textChild(" *"));
            }
            controlContainer.child(labelNode);
        }
        // Chips need both multiple and useChips. useChips on a single select has no visible effect
        // here.
        if (multiple && useChips) {
            controlContainer.child(chips());
        }
        // The native select is always rendered and carries the form name and the options, whatever
        // the other flags are.
        controlContainer.child(nativeSelect());
        // The filter input shares the placeholder, disabled and readonly settings. It has no name,
        // so only the native select carries the form name.
        if (useInput) {
            controlContainer.child(RenderNode.element("input")
                    .css("jv-select__autocomplete-input")
                    .attr("type", "text")
                    .attr("autocomplete", "off")
                    .attr("placeholder", placeholder)
                    .attr("data-jv-select-filter", true)
                    .attr("disabled", disabled)
                    .attr("readonly", readonly));
        }
        control.child(controlContainer);
        control.child(append());
        inner.child(control);
        // bottom() returns null when there is nothing to show, and this check keeps an empty row
        // out of the tree.
        RenderNode bottom = bottom();
        if (bottom != null) {
            inner.child(bottom);
        }
        root.child(inner);
        return root;
    }

    private RenderNode nativeSelect() {
        RenderNode select = RenderNode.element("select")
                .css("j-select__native")
                .css("jv-field__native")
                .attr("name", name)
                .attr("aria-label", !label.isBlank() ? label : name)
                .attr("placeholder", placeholder)
                .attr("required", required)
                .attr("disabled", disabled)
                .attr("multiple", multiple)
                .attr("data-jv-select-native", true)
                .attr("aria-invalid", !error.isBlank() ? "true" : null)
                .attr("aria-readonly", readonly ? "true" : null);
        // A placeholder option is added only when there are no options. Once any option exists,
        // the placeholder appears only as an attribute.
        if (options.isEmpty() && !placeholder.isBlank()) {
            select.child(RenderNode.element("option").textChild(placeholder));
        }
        for (Option opt : options) {
            RenderNode option = RenderNode.element("option")
                    .attr("value", opt.value())
                    .attr("disabled", opt.disabled())
                    .attr("data-jv-select-html", opt.html())
                    .textChild(opt.label());
            // Options that share a value are all marked selected, because each one is checked on
            // its own.
            if (selected(opt.value())) {
                option.attr("selected", "selected");
            }
            select.child(option);
        }
        return select;
    }

    /**
     * Chips follow option order, not selection order, and a selected value with no matching option
     * gets no chip. For values b, a with options a, b, c, the chips read a then b.
     */
    private RenderNode chips() {
        RenderNode chips = RenderNode.element("div")
                .css("jv-select__chips row items-center")
                .attr("data-jv-select-chips", true);
        for (Option option : options) {
            if (selected(option.value())) {
                chips.child(RenderNode.element("span")
                        .css("j-chip jv-chip jv-select__chip")
                        .attr("data-jv-select-chip", option.value())
                        .textChild(option.label()));
            }
        }
        return chips;
    }

    private RenderNode append() {
        RenderNode append = RenderNode.element("div")
                .css("jv-field__append jv-field__marginal row no-wrap items-center");
        // When the field is disabled or readonly, the clear button is still rendered but disabled,
        // so it keeps its place in the layout.
        if (clearable) {
            append.child(RenderNode.element("button")
                    .css("jv-field__focusable-action jv-select__clear")
                    .attr("type", "button")
                    .attr("aria-label", "Clear")
                    .attr("data-jv-select-clear", true)
                    .attr("disabled", disabled || readonly)
                    .textChild("clear"));
        }
        // The arrow_drop_down text is the icon name used with the material-symbols-rounded class.
        // aria-hidden keeps it from being announced.
        append.child(RenderNode.element("span")
                .css("jv-icon material-symbols-rounded jv-select__dropdown-icon")
                .attr("aria-hidden", "true")
                .textChild("arrow_drop_down"));
        return append;
    }

    /**
     * This condition must match the with-bottom flag in decorateField, or the class and the
     * rendered row will disagree.
     */
    private RenderNode bottom() {
        if (error.isBlank() && hint.isBlank() && !counter) {
            return null;
        }
        RenderNode bottom = RenderNode.element("div").css("j-field__bottom jv-field__bottom row items-start");
        RenderNode messages = RenderNode.element("div").css("jv-field__messages col");
        // Error wins over hint: when both are set, only the error is shown, with role alert.
        if (!error.isBlank()) {
            messages.child(RenderNode.element("div").css("j-field__error").attr("role", "alert").textChild(error));
        } else if (!hint.isBlank()) {
            messages.child(RenderNode.element("div").css("j-field__hint").textChild(hint));
        }
        bottom.child(messages);
        // With the counter on and no messages, the row holds an empty messages column followed by
        // the counter.
        if (counter) {
            bottom.child(RenderNode.element("div")
                    .css("jv-field__counter")
                    .attr("data-jv-select-counter", true)
                    .textChild(String.valueOf(selectedCount())));
        }
        return bottom;
    }

    /**
     * In multiple mode, an option is selected if its value is in values or equals a non-blank
     * single value, so a blank value never selects an option whose value is empty. In single mode
     * only value is compared and values is ignored.
     */
    private boolean selected(String optionValue) {
        if (multiple) {
            return values.contains(optionValue) || (!value.isBlank() && value.equals(optionValue));
        }
        return value.equals(optionValue);
    }

    /**
     * Multiple mode counts the list, and the single value counts as one only when the list is
     * empty. So values a, b with value c gives 2, and no values with value c gives 1. Single mode
     * returns 0 or 1 from value alone.
     */
    private int selectedCount() {
        if (multiple) {
            return values.isEmpty() && !value.isBlank() ? 1 : values.size();
        }
        return value.isBlank() ? 0 : 1;
    }

    /**
     * The float class needs a label and some value, whether that is the single value, the values
     * list or displayValue.
     */
    private void decorateField(RenderNode field) {
        if (!error.isBlank()) {
            field.css("j-field--error").css("jv-field--error");
        }
        if (!label.isBlank()) {
            field.css("jv-field--labeled");
        }
        if (!label.isBlank() && (!value.isBlank() || !values.isEmpty() || !displayValue.isBlank())) {
            field.css("jv-field--float");
        }
        // An empty token falls back to standard for the jv-field modifier only. The j-field
        // modifier is given the raw variant string.
        String design = JComponentSupport.token(variant).isEmpty() ? "standard" : JComponentSupport.token(variant);
        JComponentSupport.modifier(field, "j-field", variant);
        JComponentSupport.modifier(field, "jv-field", design);
        addVariantAlias(field);
        // Each state is flagged under both the j-field and jv-field prefixes, except dark, which
        // only gets the jv-field flag.
        JComponentSupport.flag(field, "j-field", "required", required);
        JComponentSupport.flag(field, "j-field", "disabled", disabled);
        JComponentSupport.flag(field, "j-field", "readonly", readonly);
        JComponentSupport.flag(field, "j-field", "dense", dense);
        JComponentSupport.flag(field, "j-field", "rounded", rounded);
        JComponentSupport.flag(field, "j-field", "square", square);
        JComponentSupport.flag(field, "jv-field", "required", required);
        JComponentSupport.flag(field, "jv-field", "disabled", disabled);
        JComponentSupport.flag(field, "jv-field", "readonly", readonly);
        JComponentSupport.flag(field, "jv-field", "dense", dense);
        JComponentSupport.flag(field, "jv-field", "rounded", rounded);
        JComponentSupport.flag(field, "jv-field", "square", square);
        JComponentSupport.flag(field, "jv-field", "dark", dark);
        JComponentSupport.flag(field, "jv-field", "with-bottom", !error.isBlank() || !hint.isBlank() || counter);
    }

    /**
     * outline adds the outlined classes under both prefixes, while outlined adds only
     * j-field--outline. Keep this difference in mind when restyling either spelling.
     */
    private void addVariantAlias(RenderNode field) {
        String token = JComponentSupport.token(variant);
        if ("outline".equals(token)) {
            field.css("j-field--outlined").css("jv-field--outlined");
        } else if ("outlined".equals(token)) {
            field.css("j-field--outline");
        }
    }

    /**
     * Immutable option entry. The compact constructor turns a null value or label into an empty
     * string, so rendering and selected() never see null.
     */
    private record Option(String value, String label, boolean disabled, boolean html) {
        private Option {
            value = value == null ? "" : value;
            label = label == null ? "" : label;
        }
    }
}
