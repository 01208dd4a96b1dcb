/*
 * Renders a video element inside a j-video wrapper. The wrapper's bottom padding, a percentage of
 * its width, keeps the chosen aspect ratio, and the video is absolutely positioned to fill it.
 * Controls are on by default, while autoplay, loop and muted are off. Each enabled flag becomes an
 * attribute with an empty value.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.Locale;

/**
 * Video — {@code video.j-video__inner} with controls and aspect ratio wrapper.
 *
 * <pre>{@code
 * JVideo.create("video.mp4").poster("poster.jpg").controls(true).ratio(16, 9)
 * }</pre>
 */
public final class JVideo implements JvComponent {

    private final String src;
    private String  poster  = "";
    private boolean controls = true;
    private boolean autoplay = false;
    private boolean loop     = false;
    private boolean muted    = false;
    private double  ratioW   = 16;
    private double  ratioH   = 9;

    private JVideo(final String src) { this.src = src; }

    public static JVideo create(final String src) { return new JVideo(src); }

    public JVideo poster(final String p)     { this.poster = p; return this; }
    public JVideo controls(final boolean c)  { this.controls = c; return this; }
    public JVideo autoplay(final boolean a)  { this.autoplay = a; return this; }
    public JVideo loop(final boolean l)      { this.loop = l; return this; }
    public JVideo muted(final boolean m)     { this.muted = m; return this; }

    public JVideo ratio(final double w, final double h) { this.ratioW = w; this.ratioH = h; return this; }

    @Override
    public RenderNode renderNode() {
        // The padding is height divided by width, times 100. For example, 16:9 gives 56.25,
        // written as 56.2500, and ratioW must be nonzero for a finite value. Locale.ROOT forces a
        // dot as the decimal separator whatever the default locale is.
        double pad = (ratioH / ratioW) * 100;
        var wrap = RenderNode.element("div")
            .css("j-video")
            .attr("style", "position:relative;padding-bottom:" + String.format(Locale.ROOT, "%.4f", pad) + "%");

        var video = RenderNode.element("video")
            .css("j-video__inner")
            .attr("src", src)
            .attr("style", "position:absolute;width:100%;height:100%;top:0;left:0");

        // An empty poster, the default, leaves the attribute out.
        if (!poster.isEmpty()) video.attr("poster", poster);
        if (controls)          video.attr("controls", "");
        if (autoplay)          video.attr("autoplay", "");
        if (loop)              video.attr("loop", "");
        if (muted)             video.attr("muted", "");

        return wrap.child(video);
    }
}
