package android.support.v7.recyclerview;

/**
 * Holds generated resource id constants in nested classes. The values are fixed ints and must
 * match the resources packaged with the app.
 */
public final class R {

    /**
     * Int constants for dimension resources. Each value is a resource id to pass to resource
     * lookups, not a size in pixels.
     */
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131296370;
        public static final int compat_button_inset_vertical_material = 2131296371;
        public static final int compat_button_padding_horizontal_material = 2131296372;
        public static final int compat_button_padding_vertical_material = 2131296373;
        public static final int compat_control_corner_material = 2131296374;
        public static final int fastscroll_default_thickness = 2131296411;
        public static final int fastscroll_margin = 2131296412;
        public static final int fastscroll_minimum_range = 2131296413;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131296425;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131296426;
        public static final int item_touch_helper_swipe_escape_velocity = 2131296427;
        public static final int notification_action_icon_size = 2131296437;
        public static final int notification_action_text_size = 2131296438;
        public static final int notification_big_circle_margin = 2131296439;
        public static final int notification_content_margin_start = 2131296284;
        public static final int notification_large_icon_height = 2131296440;
        public static final int notification_large_icon_width = 2131296441;
        public static final int notification_main_column_padding_top = 2131296285;
        public static final int notification_media_narrow_margin = 2131296286;
        public static final int notification_right_icon_size = 2131296442;
        public static final int notification_right_side_padding_top = 2131296282;
        public static final int notification_small_icon_background_padding = 2131296443;
        public static final int notification_small_icon_size_as_large = 2131296444;
        public static final int notification_subtext_size = 2131296445;
        public static final int notification_top_pad = 2131296446;
        public static final int notification_top_pad_large_text = 2131296447;
    }

    public static final class styleable {
        /**
         * Attribute ids in a fixed order. The FontFamily_ index constants below address positions
         * in this array, so entries cannot be reordered without renumbering those constants.
         */
        public static final int[] FontFamily = {
                2130772384, 2130772385, 2130772386, 2130772387,
                2130772388, 2130772389
        };
        /**
         * This is an index into the FontFamilyFont array below, not an attribute id. The valid
         * range is 0 to 5 for that six-entry array.
         */
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
        /**
         * Six entries, so every FontFamilyFont_ index must stay within 0 to 5.
         */
        public static final int[] FontFamilyFont = {
                android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle,
                2130772390, 2130772391, 2130772392
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;

        /**
         * Indices into the RecyclerView array below. Together they cover 0 to 10, one per entry of
         * the eleven-entry array.
         */
        public final static int RecyclerView_android_descendantFocusability = 1;
        public final static int RecyclerView_android_orientation = 0;
        public final static int RecyclerView_fastScrollEnabled = 6;
        public final static int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
        public final static int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
        public final static int RecyclerView_fastScrollVerticalThumbDrawable = 7;
        public final static int RecyclerView_fastScrollVerticalTrackDrawable = 8;
        public final static int RecyclerView_layoutManager = 2;
        public final static int RecyclerView_reverseLayout = 4;
        public final static int RecyclerView_spanCount = 3;
        public final static int RecyclerView_stackFromEnd = 5;
        /**
         * The first two entries are platform attributes, matching indices 0 and 1 above. Adding an
         * entry anywhere but the end shifts every later index.
         */
        public final static int[] RecyclerView = {
                android.R.attr.orientation, android.R.attr.descendantFocusability, 2130772473,
                2130772474, 2130772475, 2130772476, 2130772477,
                2130772478, 2130772479, 2130772480, 2130772481
        };
    }
}
