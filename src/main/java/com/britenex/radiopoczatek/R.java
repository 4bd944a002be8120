package com.britenex.radiopoczatek;

public final class R
{
  private R()
  {
  }
  
  public static final class color
  {
    public static int background = 2131099677;
    public static int colorSurface = 2131099692;
    public static int url_label_selector = 2131099748;
    
    private color() {}
  }
  
  public static final class drawable
  {
    public static int background = 2131230799;
    public static int ic_play = 2131230893;
    public static int ic_stat_radio = 2131230894;
    public static int ic_stop = 2131230895;
    public static int ic_volume_speaker = 2131230896;
    public static int ic_volume_speaker_wave = 2131230897;
    public static int seekbar_thumb_square = 2131230911;
    
    private drawable() {}
  }
  
  public static final class id
  {
    public static int action_sleep_timer = 2131361848;
    public static int backgroundImage = 2131361857;
    public static int mediaPanel = 2131361954;
    public static int playStopButton = 2131361970;
    public static int sleepTimerLabel = 2131361996;
    public static int statusText = 2131362004;
    public static int urlLabel = 2131362037;
    public static int volumeMaxIcon = 2131362045;
    public static int volumeMinIcon = 2131362046;
    public static int volumeSeekBar = 2131362047;
    
    private id() {}
  }
  
  public static final class layout
  {
    public static int activity_main = 2131558428;
    
    private layout() {}
  }
  
  public static final class menu
  {
    public static int main_menu = 2131623936;
    
    private menu() {}
  }
  
  public static final class mipmap
  {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_round = 2131689474;
    
    private mipmap() {}
  }
  
  public static final class string
  {
    public static int app_name = 2131820572;
    public static int notification_radio_playback = 2131820633;
    public static int play_stream = 2131820634;
    public static int set_sleep_timer = 2131820636;
    public static int sleep_timer_10_minutes = 2131820637;
    public static int sleep_timer_1_hour = 2131820638;
    public static int sleep_timer_2_hours = 2131820639;
    public static int sleep_timer_30_minutes = 2131820640;
    public static int sleep_timer_3_hours = 2131820641;
    public static int sleep_timer_45_minutes = 2131820642;
    public static int sleep_timer_5_hours = 2131820643;
    public static int sleep_timer_5_minutes = 2131820644;
    public static int sleep_timer_apply = 2131820645;
    public static int sleep_timer_cancel = 2131820646;
    public static int sleep_timer_disable = 2131820647;
    public static int sleep_timer_label = 2131820648;
    public static int sleep_timer_left_hours = 2131820649;
    public static int sleep_timer_left_hours_minutes = 2131820650;
    public static int sleep_timer_left_minutes = 2131820651;
    public static int sleep_timer_title = 2131820652;
    public static int status_connecting = 2131820654;
    public static int status_error = 2131820655;
    public static int status_failed = 2131820656;
    public static int status_fetching = 2131820657;
    public static int status_initial = 2131820658;
    public static int status_playing = 2131820659;
    public static int stop_stream = 2131820660;
    public static int stream_url = 2131820665;
    public static int ua = 2131820661;
    public static int url_label = 2131820662;
    public static int volume_max = 2131820663;
    public static int volume_min = 2131820664;
    
    private string() {}
  }
  
  public static final class style
  {
    public static int AppTheme = 2131886085;
    
    private style() {}
  }
}
