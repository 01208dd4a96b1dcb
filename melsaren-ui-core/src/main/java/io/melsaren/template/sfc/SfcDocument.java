/*
 * Holds the raw text of each top-level block of a parsed single-file component, each block's
 * attributes, presence checks and older accessor names. The two shorter constructors fill the
 * missing blocks with empty strings and empty maps, so a document built through them reports no
 * imports, and the six-argument one also reports no client script.
 */
package io.melsaren.template.sfc;

import java.util.Map;

/** 解析后的 SFC 文档。*/
public record SfcDocument(
    String template,
    String code,
    String style,
    String clientScript,
    String importsBlock,
    Map<String, String> templateAttrs,
    Map<String, String> codeAttrs,
    Map<String, String> styleAttrs,
    Map<String, String> clientScriptAttrs,
    Map<String, String> importsAttrs) {

    public SfcDocument(String template, String code, String style,
                       String clientScript,
                       Map<String, String> templateAttrs,
                       Map<String, String> codeAttrs,
                       Map<String, String> styleAttrs,
                       Map<String, String> clientScriptAttrs) {
        this(template, code, style, clientScript, "", templateAttrs, codeAttrs, styleAttrs,
            clientScriptAttrs, Map.of());
    }

    public SfcDocument(String template, String code, String style,
                        Map<String, String> templateAttrs,
                        Map<String, String> codeAttrs,
                        Map<String, String> styleAttrs) {
        this(template, code, style, "", "", templateAttrs, codeAttrs, styleAttrs,
            Map.of(), Map.of());
    }

    /**
     * Each has* check treats null and whitespace-only content alike as absent.
     */
    public boolean hasTemplate() { return template != null && !template.isBlank(); }
    public boolean hasCode() { return code != null && !code.isBlank(); }
    public boolean hasStyle() { return style != null && !style.isBlank(); }
    public boolean hasClientScript() { return clientScript != null && !clientScript.isBlank(); }
    public boolean hasImports() { return importsBlock != null && !importsBlock.isBlank(); }
    /**
     * Scoping depends only on a "scoped" key being present, whatever its value; the parser stores
     * a bare attribute with an empty value.
     */
    public boolean isStyleScoped() {
        return styleAttrs != null && styleAttrs.containsKey("scoped");
    }

    /** 兼容旧调用方；新代码使用 [code]。*/
    @Deprecated
    public String script() { return code; }

    /** 兼容旧调用方；新代码使用 [codeAttrs]。*/
    @Deprecated
    public Map<String, String> scriptAttrs() { return codeAttrs; }

    /** 兼容旧调用方；新代码使用 [hasCode]。*/
    @Deprecated
    public boolean hasScript() { return hasCode(); }
}
