// Stand-in for the sign-in SDK's look-and-feel settings: plain, not the real SDK. The values are
// only kept; the stand-in shows no sign-in screen.
package com.zoho.accounts.zohoaccounts;

public class IAMConfig {

    public static class Builder {

        private static final Builder BUILDER = new Builder();

        int chromeTabColor;
        boolean showDCFlag;
        boolean showFeedbackFlagInToolBar;

        public static Builder getBuilder() {
            return BUILDER;
        }

        public Builder setChromeTabColor(int color) {
            chromeTabColor = color;
            return this;
        }

        public Builder showDCFlag(boolean show) {
            showDCFlag = show;
            return this;
        }

        public Builder showFeedbackFlagInToolBar(boolean show) {
            showFeedbackFlagInToolBar = show;
            return this;
        }
    }
}
