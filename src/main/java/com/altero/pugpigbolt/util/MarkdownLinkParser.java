package com.altero.pugpigbolt.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.altero.pugpigaudio.util.RunnableWith;
import com.altero.pugpigbolt.App;

/**
 * Parse limited Markdown links, [link text](url),
 * to construct a Spanned String suitable for use as, say, a TextView text field.
 *
 */
@SuppressWarnings("unused")
public class MarkdownLinkParser
{
    public static Spanned spannedStringFromMarkdownString(String s) {
        return new MarkdownLinkParser(s, null).parse();
    }

    public static Spanned spannedStringFromMarkdownString(String s, final RunnableWith<String> onClick) {
        return new MarkdownLinkParser(s, onClick).parse();
    }

    final String str;
    int idx;
    final SpannableStringBuilder ssb;
    final RunnableWith<String> onClick;

    /**
     * Single-use: idx advances through str and ssb accumulates output, so parse must run only once
     * per instance.
     */
    MarkdownLinkParser(String s, final RunnableWith<String> onClick) {
        ssb = new SpannableStringBuilder();
        str = s;
        idx = 0;
        this.onClick = onClick;
    }

    /**
     * @return either the escaped character if a recognised sequence or, if an
     * unrecognised sequence, a literal containing both characters
     */
    private String acceptEscape() {
        // Unescape a *fixed* set of Markdown characters:

        if (++idx == str.length()) {
            return "\\";
        } else {
            final char ch = str.charAt(idx++);

            // Only these characters are unescaped; any other escaped character keeps its
            // backslash, e.g. "\n" stays as two characters.
            if ("\\'*_{}[]()-.!".indexOf(ch) != -1) {
                return "" + ch;
            } else {
                return "\\" + ch;
            }
        }
    }

    /**
     * @param delim Terminate on first occurence of this character
     * @param includeDelim Whether to include the terminator in the text
     * @return The String up to the first instance of the Escape or correctly terminated possibly-escaped delimiter sequence
     */
    private String acceptText(final char delim, final boolean includeDelim) {
        final StringBuilder acum = new StringBuilder();
        acum.setLength(0);

        while (idx < str.length()) {
            final char ch = str.charAt(idx);

            // The delimiter must be unescaped to end the text; an escaped one is added as content
            // by acceptEscape instead.
            if (ch == delim) {
                if (includeDelim) {
                    acum.append(ch);
                    ++idx;
                }
                break;
            } else if (ch == '\\') {
                acum.append(acceptEscape());
            } else {
                acum.append(ch);
                ++idx;
            }
        }

        return acum.toString();
    }

    private boolean expect(final char ch) {
        return (idx < str.length()) && (ch == str.charAt(idx));
    }

    /**
     * A complete Markdown document comprises 'text content'.
     * Content containing a [...]([...]) forms a link.
     * Note that not all content is required to appear within links.
     *
     * @return The constructed SpannedString
     */
    Spanned parse() {
        while (idx < str.length()) {
            String linkText;

            // Accept leading text:
            {
                String pfx = acceptText('[', false);

                if (!pfx.isEmpty()) {
                    ssb.append(pfx);
                }
            }

            // Capture sequence of the form [...]()
            {
                // Called at a '[' or at end of input, so linkText is empty or starts with '[';
                // without a closing ']' it runs to the end.
                linkText = acceptText(']', true);
                // assert linkText[.startsWith('[')] == true
                // assert Unclosed implies linkText[.endsWith(']')] == false
            }

            // Complete if well formed [...], accumulate if not.
            if (linkText.startsWith("[") && linkText.endsWith("]")) {
                String urlSpec;

                // Accept sequence of the form (...)
                if (expect('(')) {
                    urlSpec = acceptText(')', true);
                    // assert urlSpec[.startsWith('(')] == true
                    // assert Unclosed implies urlSpec[.endsWith(')')] == false
                } else {
                    urlSpec = "";
                }

                // "[text]" with no following "(url)" is emitted literally, with the brackets kept,
                // rather than dropped.
                if (urlSpec.startsWith("(") && urlSpec.endsWith(")")) {
                    // A well formed md Link [content](url)

                    final String url = urlSpec.substring(1, urlSpec.length() - 1);
                    String linkString = linkText.substring(1, linkText.length() - 1);

                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from joining this link.
                    ssb.append(linkString, new URLSpan(url)
                    {
                        @Override
                        public void onClick(final View view) {
                            // With no callback the URLSpan default opens the url; otherwise only
                            // the callback runs.
                            if (onClick == null) {
                                super.onClick(view);
                            } else {
                                onClick.run(url);
                            }
                        }

                        @Override
                        public void updateDrawState(final TextPaint paint) {
                            super.updateDrawState(paint);
                            // The theme link colour is applied after super so it replaces the
                            // default link colour.
                            paint.setColor(App.getTheme().getMarkdown_link_textColour());
                        }
                    }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Non link cases where we have just the first part of the link (no (url) portion)
                    ssb.append(linkText);
                    ssb.append(urlSpec);
                }
            } else {
                // Non link cases where we just have [...]
                ssb.append(linkText);
            }
        }

        return ssb;
    }
}
