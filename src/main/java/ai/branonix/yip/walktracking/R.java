package ai.branonix.yip.walktracking;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_background = 0x7f060022;
    public static int brand_background_subtle = 0x7f060023;
    public static int brand_border = 0x7f060024;
    public static int brand_control_border = 0x7f060025;
    public static int brand_disabled = 0x7f060026;
    public static int brand_field = 0x7f060027;
    public static int brand_health = 0x7f060028;
    public static int brand_link = 0x7f060029;
    public static int brand_on_primary = 0x7f06002a;
    public static int brand_primary = 0x7f06002b;
    public static int brand_reward = 0x7f06002c;
    public static int brand_surface = 0x7f06002d;
    public static int brand_surface_neutral = 0x7f06002e;
    public static int brand_surface_reward = 0x7f06002f;
    public static int brand_surface_sky = 0x7f060030;
    public static int brand_surface_soft = 0x7f060031;
    public static int brand_surface_urgent = 0x7f060032;
    public static int brand_text = 0x7f060033;
    public static int brand_text_secondary = 0x7f060034;
    public static int brand_urgent = 0x7f060035;
    public static int brand_widget_button = 0x7f060036;
    public static int brand_widget_button_text = 0x7f060037;

    private color() {}
  }

  public static final class drawable {
    public static int yip_widget_background = 0x7f08013e;
    public static int yip_widget_button = 0x7f08013f;
    public static int yip_widget_icon_add = 0x7f080140;
    public static int yip_widget_icon_offline = 0x7f080141;
    public static int yip_widget_icon_paw = 0x7f080142;
    public static int yip_widget_icon_walk = 0x7f080143;
    public static int yip_widget_oval = 0x7f080144;

    private drawable() {}
  }

  public static final class id {
    public static int yip_button = 0x7f0904cd;
    public static int yip_button_bg = 0x7f0904ce;
    public static int yip_button_icon = 0x7f0904cf;
    public static int yip_button_label = 0x7f0904d0;
    public static int yip_gap_0 = 0x7f0904d1;
    public static int yip_gap_1 = 0x7f0904d2;
    public static int yip_gap_2 = 0x7f0904d3;
    public static int yip_hero = 0x7f0904d4;
    public static int yip_offline = 0x7f0904d5;
    public static int yip_paw_0 = 0x7f0904d6;
    public static int yip_paw_1 = 0x7f0904d7;
    public static int yip_paw_2 = 0x7f0904d8;
    public static int yip_pet_text = 0x7f0904d9;
    public static int yip_photo_0 = 0x7f0904da;
    public static int yip_photo_1 = 0x7f0904db;
    public static int yip_photo_2 = 0x7f0904dc;
    public static int yip_portraits = 0x7f0904dd;
    public static int yip_ring_0 = 0x7f0904de;
    public static int yip_ring_1 = 0x7f0904df;
    public static int yip_ring_2 = 0x7f0904e0;
    public static int yip_row_0 = 0x7f0904e1;
    public static int yip_row_1 = 0x7f0904e2;
    public static int yip_row_2 = 0x7f0904e3;
    public static int yip_row_gap_0 = 0x7f0904e4;
    public static int yip_row_gap_1 = 0x7f0904e5;
    public static int yip_row_gap_2 = 0x7f0904e6;
    public static int yip_row_name_0 = 0x7f0904e7;
    public static int yip_row_name_1 = 0x7f0904e8;
    public static int yip_row_name_2 = 0x7f0904e9;
    public static int yip_row_paw_0 = 0x7f0904ea;
    public static int yip_row_paw_1 = 0x7f0904eb;
    public static int yip_row_paw_2 = 0x7f0904ec;
    public static int yip_row_photo_0 = 0x7f0904ed;
    public static int yip_row_photo_1 = 0x7f0904ee;
    public static int yip_row_photo_2 = 0x7f0904ef;
    public static int yip_row_ring_0 = 0x7f0904f0;
    public static int yip_row_ring_1 = 0x7f0904f1;
    public static int yip_row_ring_2 = 0x7f0904f2;
    public static int yip_row_slot_0 = 0x7f0904f3;
    public static int yip_row_slot_1 = 0x7f0904f4;
    public static int yip_row_slot_2 = 0x7f0904f5;
    public static int yip_row_task_0 = 0x7f0904f6;
    public static int yip_row_task_1 = 0x7f0904f7;
    public static int yip_row_task_2 = 0x7f0904f8;
    public static int yip_row_time_0 = 0x7f0904f9;
    public static int yip_row_time_1 = 0x7f0904fa;
    public static int yip_row_time_2 = 0x7f0904fb;
    public static int yip_rows = 0x7f0904fc;
    public static int yip_slot_0 = 0x7f0904fd;
    public static int yip_slot_1 = 0x7f0904fe;
    public static int yip_slot_2 = 0x7f0904ff;
    public static int yip_task = 0x7f090500;
    public static int yip_timer = 0x7f090501;
    public static int yip_title = 0x7f090502;
    public static int yip_walk_icon = 0x7f090503;
    public static int yip_walk_label = 0x7f090504;
    public static int yip_walk_names = 0x7f090505;
    public static int yip_walk_text = 0x7f090506;
    public static int yip_when = 0x7f090507;
    public static int yip_widget_bg = 0x7f090508;
    public static int yip_widget_root = 0x7f090509;

    private id() {}
  }

  public static final class layout {
    public static int yip_walk_widget = 0x7f0c0502;
    public static int yip_walk_widget_small = 0x7f0c0503;

    private layout() {}
  }

  public static final class string {
    public static int yip_widget_description = 0x7f12017a;
    public static int yip_widget_label = 0x7f12017b;

    private string() {}
  }

  public static final class xml {
    public static int yip_walk_widget_info = 0x7f15000a;

    private xml() {}
  }
}
