package com.galdafen.cropvideos.pojo;

/**
 * The app's remote configuration. Here it is read from the bundled res/raw/app_config.json
 * (there is no config server); field names follow the JSON keys.
 */
public class VideoCropData {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String numberofFreeVideo;
        private String numberofFreeFilter;
        private String[] filterCategoryPosition;
        private PurchaseInfo purchaseInfo;

        /** How many exports a non-buyer gets, as text. */
        public String getNumberofFreeVideo() {
            return numberofFreeVideo;
        }

        /** How many filters of a free category a non-buyer gets, as text. */
        public String getNumberofFreeFilter() {
            return numberofFreeFilter;
        }

        /** The filter categories (group positions, as text) that hold free filters. */
        public String[] getFilterCategoryPosition() {
            return filterCategoryPosition;
        }

        public PurchaseInfo getPurchaseInfo() {
            return purchaseInfo;
        }
    }

    public static class PurchaseInfo {
        private String showSubscriptionInFirstLaunch;
        private NewSubscription newSubscription;

        public String getShowSubscriptionInFirstLaunch() {
            return showSubscriptionInFirstLaunch;
        }

        public void setShowSubscriptionInFirstLaunch(String value) {
            showSubscriptionInFirstLaunch = value;
        }

        public NewSubscription getNewSubscription() {
            return newSubscription;
        }
    }

    /** Texts of the subscription screen. */
    public static class NewSubscription {
        private String boxTitle;
        private Text title;
        private Text subtitle;

        public String getBoxTitle() {
            return boxTitle;
        }

        public Text getTitle() {
            return title;
        }

        public Text getSubtitle() {
            return subtitle;
        }
    }

    /** A text with its size in sp, as text. */
    public static class Text {
        private String text;
        private String size;

        public String getText() {
            return text;
        }

        public String getSize() {
            return size;
        }
    }
}
