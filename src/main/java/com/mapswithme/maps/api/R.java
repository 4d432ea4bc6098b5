package com.mapswithme.maps.api;

public final class R
{
  public static final class id
  {
    public static final int btn_pro = 2131624050;
  }

  public static final class layout
  {
    public static final int dlg_install_mwm = 2130903077;
  }

  public static final class string
  {
    public static final int down_pro = 2131165890;
    public static final int mwm_should_be_installed = 2131165892;
    public static final int url_pro = 2131165898;
  }
}
