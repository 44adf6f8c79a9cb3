/*
 * Collects text styling as string key/value pairs and then pushes it onto a uef text view in one
 * pass. setAttribute parses each value into a typed field. apply reads every field, so attributes
 * count only if they are set before apply runs. The dynamicLayout flag is fixed at construction
 * and chooses how line height and shadows are applied: in the dynamic case a large lineHeight is a
 * height rather than a multiplier, and a shadow is drawn only once shadowColor has been given.
 */
package com.bytedance.sdk.openadsdk.core.cq;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;

import com.bytedance.adsdk.ugeno.cz.ivm.uef;
import com.bytedance.adsdk.ugeno.xs.bcc;
import com.bytedance.adsdk.ugeno.xs.yo;

public class oa_2 {
    private Context context;
    protected String text;
    private boolean dynamicLayout;

    /**
     * Defaults used when an attribute never arrives are opaque black text at size 12, no minimum
     * size and no line limit.
     */
    protected int textColor = 0xFF000000;
    private float textSize = 12;
    private float minTextSize = -1;
    private int maxLines = Integer.MAX_VALUE;
    private int textGravity = Gravity.START;
    private TextUtils.TruncateAt ellipsize;
    private float fontWeight;
    private int lines;
    private int textDecoration = Integer.MAX_VALUE;
    private float lineHeight;
    private float letterSpacing;
    private int shadowColor;
    private float shadowOffsetX;
    private float shadowOffsetY;
    private float shadowBlur;
    private int textStyle;
    private boolean hasShadow;

    public oa_2(Context context, boolean dynamicLayout) {
        this.context = context;
        this.dynamicLayout = dynamicLayout;
    }

    public void apply(uef textView) {
        if (textView == null) {
            return;
        }
        // Empty text leaves whatever the view already shows, while the literal string "null"
        // clears it to an empty string.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(TextUtils.equals("null", text) ? "" : text);
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        textView.setMinTextSize(bcc.uef(context, minTextSize));
        textView.setTextColor(textColor);
        textView.setGravity(textGravity);
        textView.setLines(lines);
        textView.setMaxLines(maxLines);
        // Integer.MAX_VALUE, also the value when textDecoration was never set, means "leave the
        // paint flags alone".
        if (textDecoration != Integer.MAX_VALUE) {
            textView.setPaintFlags(textDecoration);
        }
        textView.setEllipsize(ellipsize);

        if (lineHeight > 0) {
            if (dynamicLayout) {
                applyLineSpacingCompat(textView);
            } else {
                applyLineSpacing(textView);
            }
        }
        // The cast drops the fraction, so 650.7 becomes 650. The weight stays 0 unless fontWeight
        // was set; textStyle adds bold and italic.
        textView.setTypeface(createTypeface((int) fontWeight));
        applyShadow(textView);

        // letterSpacing is divided by the value bcc.uef gives for textSize, so the view gets
        // spacing as a fraction of the text size: 6 over 24 gives 0.25. The guard skips the
        // division when that value is zero or less.
        float textSizePx = bcc.uef(context,textSize);
        if (textSizePx > 0) {
            textView.setLetterSpacing(letterSpacing / textSizePx);
        }
        textView.setIncludeFontPadding(false);
    }

    public void setAttribute(String key, String value) {
        // An empty key or value is ignored, as is any key not matched below, so the field keeps
        // its earlier value.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        switch (key) {
            case "text":
                text = value;
                break;
            case "textSize":
                this.textSize = yo.uef(value, 0.0F);
                break;
            case "textAlign":
                textGravity = parseTextAlign(value);
                break;
            case "textStyle":
                textStyle = parseTextStyle(value);
                break;
            case "maxLines":
                int maxLines = yo.uef(value, Integer.MAX_VALUE);
                // Zero or negative counts become Integer.MAX_VALUE, meaning no limit: "0" and "-2"
                // both lift the limit, while "3" keeps 3.
                this.maxLines = maxLines > 0 ? maxLines : Integer.MAX_VALUE;
                break;
            case "lines":
                lines = yo.uef(value, 0);
                break;
            case "minTextSize":
                minTextSize = yo.uef(value, -1.0F);
                break;
            case "textColor":
                textColor = com.bytedance.adsdk.ugeno.xs.uef.uef(value);
                break;
            case "fontWeight":
                fontWeight = yo.uef(value, -1.0F);
                // Values outside 1 to 1000 fall back to 400, and so does the -1 used when parsing
                // fails: "1200" gives 400, while "650" stays 650.
                if (fontWeight < 1 || fontWeight > 1000) {
                    fontWeight = 400;
                }
                break;
            case "textDecoration":
                textDecoration = parseTextDecoration(value);
                break;
            case "ellipsis":
                ellipsize = parseEllipsis(value);
                break;
            case "lineHeight":
                lineHeight = yo.uef(value, 1.0F);
                break;
            case "letterSpacing":
                // The parsed number goes through bcc.uef before it is stored, as do both shadow
                // offsets, while shadowBlur and lineHeight keep the parsed number as given.
                letterSpacing = bcc.uef(context,yo.uef(value, 0.0F));
                break;
            case "shadowColor":
                shadowColor = com.bytedance.adsdk.ugeno.xs.uef.uef(value);
                // Only shadowColor sets hasShadow, so in the dynamic layout offsets or blur alone
                // draw no shadow.
                this.hasShadow = true;
                break;
            case "shadowOffsetX":
                this.shadowOffsetX = bcc.uef(context,yo.uef(value, 0.0F));
                break;
            case "shadowOffsetY":
                this.shadowOffsetY = bcc.uef(context,yo.uef(value, 0.0F));
                break;
            case "shadowBlur":
                this.shadowBlur = yo.uef(value,0.0F);
                break;
        }
    }
    private int parseTextAlign(String textAlign) {
        switch (textAlign) {
            case "center":
                return Gravity.CENTER;
            case "left":
                return Gravity.LEFT;
            case "center_vertical":
                return Gravity.CENTER_VERTICAL;
            case "right":
                return Gravity.RIGHT;
            case "center_horizontal":
                return Gravity.CENTER_HORIZONTAL;
            default:
                // Any unmatched string maps to LEFT, so the Gravity.START default survives only
                // while textAlign is never set.
                return Gravity.LEFT;
        }
    }

    private int parseTextStyle(String textStyle) {
        switch (textStyle) {
            case "bold":
                return Typeface.BOLD;
            case "italic":
                return Typeface.ITALIC;
            case "normal":
                return Typeface.NORMAL;
            default:
                return Typeface.NORMAL;
        }
    }

    private Typeface createTypeface(int weight) {
        // Typeface.create with a numeric weight exists only from API 28. Older versions get bold
        // only from 700 up. A bold textStyle asks for at least 700.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // For example, weight 400 with an italic textStyle is created as weight 400 with
            // italic on, and a bold style with weight 900 keeps 900.
            return Typeface.create(Typeface.DEFAULT, textStyle == Typeface.BOLD ? Math.max(weight, 700) : weight, textStyle == Typeface.ITALIC);
        }
        // Weight 700 with an italic textStyle (2) gives 2 | 1, bold italic, while weight 650 stays
        // plain italic.
        return Typeface.create(Typeface.DEFAULT, weight >= 700 ? textStyle | Typeface.BOLD : textStyle);
    }

    private TextUtils.TruncateAt parseEllipsis(String ellipsis) {
        if (TextUtils.equals(ellipsis, "none")) {
            return null;
        }
        // Only "none" turns truncation off, and any other value, even an unknown one, truncates at
        // the end.
        return TextUtils.TruncateAt.END;
    }

    private int parseTextDecoration(String textDecoration) {
        switch (textDecoration) {
            case "strikethrough":
                return Paint.STRIKE_THRU_TEXT_FLAG;
            case "underline":
                return Paint.UNDERLINE_TEXT_FLAG;
            case "none":
            default:
                // "none" and unknown values return the marker that apply reads as "leave the paint
                // flags unchanged".
                return Integer.MAX_VALUE;
        }
    }

    private void applyLineSpacing(uef textView) {
        // The non-dynamic path always treats lineHeight as a multiplier with no added spacing,
        // whatever its size.
        textView.setLineSpacing(0, lineHeight);
    }

    private void applyLineSpacingCompat(uef textView) {
        // lineHeight up to 3 is a multiplier, larger values are a height in dp
        if (lineHeight <= 3) {
            textView.setLineSpacing(0, lineHeight);
            return;
        }

        // Below API 28, a lineHeight above 3 sets nothing at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The extra space is lineHeight minus 1.2 times textSize, split evenly above and
            // below. lineHeight 20 with textSize 12 leaves 5.6, so 2.8 goes through bcc.uef and is
            // rounded for each side. It is added to the current padding rather than replacing it.
            float totalExtraSpace = lineHeight - (textSize * 1.2f);
            int topPadding = Math.round(bcc.uef(context, totalExtraSpace / 2));
            textView.setPadding(
                    textView.getPaddingLeft(),
                    textView.getPaddingTop() + topPadding,
                    textView.getPaddingRight(),
                    textView.getPaddingBottom() + topPadding
            );
            textView.setLineHeight(Math.round(bcc.uef(context, lineHeight)));
        }
    }

    private void applyShadow(uef textView) {
        if (dynamicLayout) {
            if (hasShadow) {
                // A radius of 0 removes the shadow layer in Android's Paint, so a tiny positive
                // radius keeps a sharp shadow visible.
                textView.setShadowLayer(shadowBlur <= 0 ? 0.00001f : shadowBlur, shadowOffsetX, shadowOffsetY, shadowColor);
            }
        } else {
            // Outside the dynamic layout the shadow is always set, with color 0 and zero offsets
            // when no shadow attribute arrived.
            textView.setShadowLayer(shadowBlur, shadowOffsetX, shadowOffsetY, shadowColor);
        }
    }
}
