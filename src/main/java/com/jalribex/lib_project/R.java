package com.jalribex.lib_project;

public final class R {

    public static final class anim {
        public static final int fade_in = 2130968590;
        public static final int fade_out = 2130968591;
        public static final int grow_center = 2130968592;
        public static final int grow_from_up = 2130968593;
        public static final int grow_left = 2130968594;
        public static final int grow_right = 2130968595;
        public static final int left_to_right_enter = 2130968596;
        public static final int left_to_right_exit = 2130968597;
        public static final int right_to_left = 2130968598;
        public static final int right_to_left2 = 2130968599;
        public static final int right_to_left2menu = 2130968600;
        public static final int right_to_left_enter = 2130968601;
        public static final int right_to_left_exit = 2130968602;
        public static final int right_to_leftmenu = 2130968603;
        public static final int shrink_center = 2130968604;
        public static final int shrink_left = 2130968605;
        public static final int shrink_right = 2130968606;
        public static final int slide_down = 2130968607;
        public static final int slide_down_exit = 2130968608;
        public static final int slide_up = 2130968609;
        public static final int slide_up_enter = 2130968610;
    }

    public static final class color {
        public static final int color_green = 2131492897;
        public static final int color_red = 2131492899;
    }

    public static final class drawable {
        public static final int btn_crop_operator = 2130837599;
        public static final int btn_crop_pressed = 2130837600;
        public static final int camera_crop_height = 2130837601;
        public static final int camera_crop_width = 2130837602;
        public static final int ic_rotate_left = 2130837704;
        public static final int ic_rotate_right = 2130837705;
        public static final int img1 = 2130837711;
        public static final int img2 = 2130837712;
        public static final int img3 = 2130837713;
        public static final int indicator_autocrop = 2130837714;
        public static final int selector_crop_button = 2130837740;
        public static final int toast_green = 2130837744;
        public static final int toast_red = 2130837745;
    }

    public static final class id {
        public static final int autocompleteText = 2131558700;
        public static final int btClick = 2131558761;
        public static final int btWelcome = 2131558762;
        public static final int discard = 2131558738;
        public static final int etPhone = 2131558760;
        public static final int image = 2131558489;
        public static final int rotateLeft = 2131558739;
        public static final int rotateRight = 2131558740;
        public static final int save = 2131558741;
        public static final int textToast = 2131558785;
        public static final int textView1 = 2131558752;
        public static final int toast_layout_root = 2131558784;
    }

    public static final class layout {
        public static final int adapter_autocomplete = 2130903101;
        public static final int cropimage = 2130903120;
        public static final int main = 2130903140;
        public static final int toast_custom_layout = 2130903164;
    }

    public static final class string {
        public static final int app_name = 2131165269;
        public static final int cancel = 2131165298;
        public static final int no_storage_card = 2131165360;
        public static final int not_enough_space = 2131165361;
        public static final int preparing_card = 2131165370;
        public static final int save = 2131165380;
        public static final int saving_image = 2131165381;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361797;
        public static final int CropButton = 2131361810;
        public static final int TransparentProgressDialog = 2131362065;
    }
}
