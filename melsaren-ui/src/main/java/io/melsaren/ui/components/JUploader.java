package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/**
 * File uploader — drop zone with file input and file list.
 *
 * <pre>{@code
 * JUploader.create()
 *     .label("Drop files here or click to upload")
 *     .accept("image/*")
 *     .maxFileSize(5 * 1024 * 1024)
 *     .multiple(true)
 *     .url("/api/upload")
 * }</pre>
 *
 * <p>For compact file-selection rows, pair an explicit input with
 * {@link JUploaderAddTrigger}.</p>
 *
 * <pre>{@code
 * JUploader.create()
 *     .inputId("documents-files")
 *     .multiple(true)
 *     .addTrigger(JUploaderAddTrigger.of("Add files").forInput("documents-files"))
 * }</pre>
 */
public final class JUploader implements JvComponent {

    private final List<JUploaderAddTrigger> addTriggers = new ArrayList<>();
    private String  label       = "Drop files here or click to upload";
    private String  accept      = "";
    /**
     * Empty means no id on the input. Add triggers point at the input through this id.
     */
    private String  inputId      = "";
    private boolean multiple    = false;
    private String  url         = "";
    /**
     * Zero means no limit: data-max-file-size and data-max-files are only written when the value
     * is positive.
     */
    private long    maxFileSize = 0;
    private int     maxFiles    = 0;
    private boolean autoUpload  = false;

    private JUploader() {}
    public static JUploader create() { return new JUploader(); }

    public JUploader label(final String l)       { this.label = l; return this; }
    /** accept — MIME types: "image/*", ".pdf", etc */
    public JUploader accept(final String a)      { this.accept = a; return this; }
    /** inputId — explicit file input id for external add triggers */
    public JUploader inputId(final String id)    { this.inputId = id; return this; }
    public JUploader multiple(final boolean m)   { this.multiple = m; return this; }
    /** url — upload endpoint */
    public JUploader url(final String u)         { this.url = u; return this; }
    /** maxFileSize — bytes */
    public JUploader maxFileSize(final long b)   { this.maxFileSize = b; return this; }
    /** maxFiles — maximum number of uploadable files */
    public JUploader maxFiles(final int n)       { this.maxFiles = n; return this; }
    /** autoUpload(true) — sets data-auto-upload */
    public JUploader autoUpload(final boolean a) { this.autoUpload = a; return this; }
    /** addTrigger — renders an external file picker trigger */
    public JUploader addTrigger(final JUploaderAddTrigger trigger) { addTriggers.add(trigger); return this; }

    @Override
    public RenderNode renderNode() {
        // Settings reach the client as data-* attributes on this wrapper. An empty url and a false
        // autoUpload are left out.
        var wrap = RenderNode.element("div")
            .css("j-uploader")
            .attr("data-jv-component", "uploader");
        if (!url.isEmpty())    wrap.attr("data-url", url);
        if (maxFileSize > 0)   wrap.attr("data-max-file-size", String.valueOf(maxFileSize));
        if (maxFiles > 0)      wrap.attr("data-max-files", String.valueOf(maxFiles));
        if (autoUpload)        wrap.attr("data-auto-upload", "true");

        // Drop zone
        var zone = RenderNode.element("div")
            .css("j-uploader__zone")
            .attr("role", "button")
            .attr("tabindex", "0")
            .attr("aria-label", label);

        // cloud_upload is rendered as a Material Symbols ligature.
        zone.child(RenderNode.element("span")
            .css("j-uploader__icon material-symbols-rounded")
            .textChild("cloud_upload"));
        zone.child(RenderNode.element("span")
            .css("j-uploader__label")
            .textChild(label));

        // File input
        var input = RenderNode.element("input")
            .css("j-uploader__input")
            .attr("type", "file");
        // Pass the same value to JUploaderAddTrigger.forInput so that its aria-controls names this
        // input.
        if (!inputId.isEmpty()) input.attr("id", inputId);
        if (!accept.isEmpty())   input.attr("accept", accept);
        // In HTML, multiple is a boolean attribute, so its presence alone enables picking several
        // files.
        if (multiple)            input.attr("multiple", "true");

        // File list
        var list = RenderNode.element("ul")
            .css("j-uploader__list")
            .attr("aria-live", "polite");

        // The output order is drop zone, then input, then each add trigger in insertion order, and
        // the file list last.
        wrap.child(zone).child(input);
        for (var trigger : addTriggers) {
            wrap.child(trigger.renderNode());
        }
        return wrap.child(list);
    }
}
