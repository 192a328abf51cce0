package net.norvalin.idsignvidselfie;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class id {
        public static final int image=0x7f0b002a;
    }
    public static final class layout {
        public static final int alert_with_image=0x7f030000;
    }
    public static final class string {
		public static final int ivs_alert_acquiring_selfie_extra_text=0x7f060014;
		public static final int ivs_alert_button_cancel=0x7f060015;
		public static final int ivs_alert_button_continue=0x7f060016;
		public static final int ivs_alert_button_redo=0x7f060017;
		public static final int ivs_alert_choose_part_type_title=0x7f060018;
		public static final int ivs_alert_confirm_and_next_part_acquisition_message=0x7f060019;
		public static final int ivs_alert_confirm_and_next_part_acquisition_title=0x7f06001a;
		public static final int ivs_alert_confirm_part_acquisition_message=0x7f06001b;
		public static final int ivs_alert_confirm_part_acquisition_title=0x7f06001c;
		public static final int ivs_alert_next_part_acquisition_message=0x7f06001d;
		public static final int ivs_alert_next_part_acquisition_title=0x7f06001e;
		public static final int ivs_document_part_name_suffix=0x7f06001f;
		public static final int ivs_manual_mode_message=0x7f060020;
		public static final int ivs_manual_mode_title=0x7f060021;
    }
}
