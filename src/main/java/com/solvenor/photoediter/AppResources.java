package com.solvenor.photoediter;

import cutewallpapersstudio.auto.background.eraser.R;

/**
 * The resource ids that the camera screens read, under the names they use.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class Layouts {
        public static final int item_image = R.layout.item_image;
        public static final int item_preview_image = R.layout.item_preview_image;
        public static final int activity_list_image = R.layout.activity_list_image;
        public static final int activity_preview_image = R.layout.activity_preview_image;
    }

    public static final class Ids {
        public static final int image_view = R.id.image_view;
        public static final int toolbar = R.id.toolbar;
        public static final int main = R.id.main;
        public static final int tv_empty_list = R.id.tv_empty_list;
        public static final int progress_bar = R.id.progress_bar;
        public static final int recycler_view = R.id.recycler_view;
        public static final int view_pager = R.id.view_pager;
        public static final int img_delete = R.id.img_delete;
        public static final int img_share = R.id.img_share;
        public static final int img_more = R.id.img_more;
        public static final int tv_empty_preview = R.id.tv_empty_preview;
        public static final int btn_back = R.id.btn_back;
        public static final int action_set_wallpaper = R.id.action_set_wallpaper;
        public static final int action_info = R.id.action_info;
    }

    public static final class Strings {
        public static final int wallpaper_set_success = R.string.wallpaper_set_success;
        public static final int error_prefix = R.string.error_prefix;
        public static final int delete_image_confirm = R.string.delete_image_confirm;
        public static final int ok = R.string.ok;
        public static final int cancel = R.string.cancel;
    }

    public static final class Menus {
        public static final int menu_preview_more = R.menu.menu_preview_more;
    }
}
