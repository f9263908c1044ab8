/*
 * Supplies fixed colors, sizes, insets and fonts for the Swing UI as a Spring component. Fonts
 * come from a private builder that reads Label.font from UIManager each time build runs and adds a
 * size offset, so they follow the active look and feel. Wizard styling is grouped in nested value
 * classes: each WizardStyle holds one WizardProgressStyle, which creates a new WizardNodeStyle per
 * call. Every getter either returns a constant or builds a fresh object, and no mutable state is
 * shared.
 */
package com.jalvelio.ui.model;

import com.jalvelio.ui.components.ComponentFactory;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

import org.springframework.stereotype.Component;

@Component
public class UiStyles {
    /**
     * Shared instance: isBackgroundTransparent compares by identity, so only this exact object
     * counts as transparent.
     */
    private static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /**
     * Color.decode parses the hex string on every call and returns a new Color each time. The same
     * hex is used for the wizard progress bar foreground and for the active and done wizard nodes.
     */
    public Color getOptionsValueForeground() {
        return Color.decode("#cc2128");
    }

    public int getTableRowHeight() {
        return 20;
    }

    public int getTreeRowHeight() {
        return 20;
    }

    /**
     * The four progress fonts step from -1 to +2 around the label size. Example: a 12pt label font
     * gives 14, 13, 12 and 11pt.
     */
    public Font getProgressLargestFont() {
        return labelFont().size(+2f).build();
    }

    public Font getProgressLargerFont() {
        return labelFont().size(+1f).build();
    }

    public Font getProgressNormalFont() {
        return labelFont().size(+0f).build();
    }

    public Font getProgressSmallerFont() {
        return labelFont().size(-1f).build();
    }

    /**
     * Sizes given to the builder are offsets from Label.font, not absolute sizes. Example: a 12pt
     * label font with size(+2f) yields 14pt.
     */
    private static FontBuilder labelFont() {
        return new FontBuilder();
    }

    private static final class FontBuilder {
        /**
         * With these defaults, labelFont().build() keeps the label font's size but forces PLAIN
         * style, as getTabsFont relies on.
         */
        private int style = Font.PLAIN;
        private float size = 0.0f;

        public FontBuilder style(int style) {
            this.style = style;
            return this;
        }

        /**
         * Each call replaces the offset rather than adding to it, so size(+2).size(-1) gives -1.
         */
        public FontBuilder size(float size) {
            this.size = size;
            return this;
        }

        /**
         * Label.font is read on every call, so fonts follow the current look and feel.
         */
        public Font build() {
            // If the look and feel defines no Label.font, getFont returns null and the next line
            // throws a NullPointerException.
            Font font = UIManager.getFont("Label.font");
            // The builder's style replaces the label font's style, so the result is PLAIN unless
            // style() is called.
            return font.deriveFont(style, font.getSize() + size);
        }
    }


    /**
     * Unlike the other fonts, this one ignores Label.font and uses a fixed 15pt. If Roboto is not
     * installed, the Font constructor falls back to the default logical font.
     */
    public Font getSplashFont() {
        return new Font("Roboto", Font.PLAIN, 15);
    }

    public WizardStyle getWizard() {
        return new WizardStyle();
    }

    /**
     * A new instance is returned per getWizard call. The default width equals the minimum width,
     * and the default height is 30 above the minimum.
     */
    public static class WizardStyle {
        /**
         * Minimum 630 by 550, default 630 by 580.
         */
        private final int minimumWidth = 630;
        private final int minimumHeight = 550;

        private final int width = 630;
        private final int height = 580;

        private final int pageTitleHeight = 30;
        private final Color pageTitleBackground = Color.decode("#444444");

        private final int pageDescriptionHeight = 50;
        private final Color pageDescriptionBackground = Color.decode("#FFFFFF");

        /**
         * Created once per WizardStyle, so repeated getProgress calls on one WizardStyle return
         * the same instance.
         */
        private final WizardProgressStyle progress = new WizardProgressStyle();

        private final Color progressBarForeground = Color.decode("#cc2128");
        private final Color progressBarBackground = Color.decode("#FFFFFF");

        WizardStyle() {
        }

        public int getMinimumWidth() {
            return minimumWidth;
        }

        public int getMinimumHeight() {
            return minimumHeight;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getPageTitleHeight() {
            return pageTitleHeight;
        }

        public Color getPageTitleBackground() {
            return pageTitleBackground;
        }

        public int getPageDescriptionHeight() {
            return pageDescriptionHeight;
        }

        public Color getPageDescriptionBackground() {
            return pageDescriptionBackground;
        }

        public WizardProgressStyle getProgress() {
            return progress;
        }

        public Font getTitleFont() {
            // Title and heading fonts are identical: plain, label size +4. The int 4 widens to the
            // float parameter.
            return labelFont().size(+4).build();
        }

        public Font getHeadingFont() {
            return labelFont().size(+4).build();
        }

        public ComponentFactory.ProgressBarStyle getProgressBarStyle() {
            // A new anonymous style is returned on each call, and it reads the enclosing
            // instance's progress bar colors.
            return new ComponentFactory.ProgressBarStyle() {
                @Override
                public Color getForeground() {
                    return progressBarForeground;
                }

                @Override
                public Color getBackground() {
                    return progressBarBackground;
                }
            };
        }

    }

    public static class WizardProgressStyle {
        /**
         * Circles are 30 by 30 with a 2f stroke, spaced 50 apart.
         */
        private final int circleWidth = 30;
        private final int circleHeight = 30;
        private final float circleStroke = 2f;
        private final int gap = 50;

        WizardProgressStyle() {
        }

        public int getCircleWidth() {
            return circleWidth;
        }

        public int getCircleHeight() {
            return circleHeight;
        }

        public float getCircleStroke() {
            return circleStroke;
        }

        public int getGap() {
            return gap;
        }

        /**
         * Each call returns a new node style. Passing the shared TRANSPARENT instance is what
         * makes isBackgroundTransparent return true.
         */
        public WizardNodeStyle getTodo() {
            return new WizardNodeStyle(
                TRANSPARENT,
                Color.decode("#777777"),
                Color.decode("#777777"),
                18.0f
            );
        }

        /**
         * Active and done nodes receive identical values, so their styles cannot be told apart.
         */
        public WizardNodeStyle getActive() {
            return new WizardNodeStyle(
                TRANSPARENT,
                Color.decode("#cc2128"),
                Color.decode("#cc2128"),
                18.0f
            );
        }

        public WizardNodeStyle getDone() {
            return new WizardNodeStyle(
                TRANSPARENT,
                Color.decode("#cc2128"),
                Color.decode("#cc2128"),
                18.0f
            );
        }
    }

    public static class WizardNodeStyle {
        private final Color background;
        private final Color foreground;
        private final Color textColor;
        private final float textSize;

        WizardNodeStyle(Color background, Color foreground, Color textColor, float textSize) {
            this.background = background;
            this.foreground = foreground;
            this.textColor = textColor;
            this.textSize = textSize;
        }

        public Color getBackground() {
            return background;
        }

        public boolean isBackgroundTransparent() {
            // Identity comparison: a separately created Color(0, 0, 0, 0) reports false.
            return background == TRANSPARENT;
        }

        public Color getForeground() {
            return foreground;
        }

        public Color getTextColor() {
            return textColor;
        }

        public float getTextSize() {
            return textSize;
        }
    }


    /**
     * The checkbox inset of 21 and the level inset of 10 are separate fixed values. Nothing here
     * derives one from the other.
     */
    public int getOptionsCheckboxInset() {
        return 21;
    }

    public int getOptionsLevelInset() {
        return 10;
    }

    public int getModeInset() {
        return 5;
    }


    /**
     * Two points below the label size. Example: a 12pt label font gives 10pt, the same size the
     * toolbar button font produces.
     */
    public Font getModeFont() {
        return labelFont().size(-2).build();
    }


    public Font getTabsFont() {
        return labelFont().build();
    }


    public Font getToolbarButtonFont() {
        return labelFont().size(-2).build();
    }


    /**
     * Bold at label size +4. Example: a 12pt label font gives 16pt bold.
     */
    public Font getOptionsPageTitleFont() {
        return labelFont().style(Font.BOLD).size(+4).build();
    }


    /**
     * PLAIN is already the builder default; this font differs from the options page title only in
     * not being bold.
     */
    public Font getFilesHeadingFont() {
        return labelFont().style(Font.PLAIN).size(+4).build();
    }
}
