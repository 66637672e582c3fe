package pt.inicial11.app;

public final class R {
  private R() {}

  public static final class color {
    public static int muted_11 = 2131034196;
    public static int navy_11 = 2131034197;
    public static int red_11 = 2131034208;
    public static int surface_11 = 2131034215;

    private color() {}
  }

  public static final class drawable {
    public static int brand_ano_novo = 2131165266;
    public static int brand_halloween = 2131165267;
    public static int brand_inverno = 2131165268;
    public static int brand_natal = 2131165269;
    public static int brand_outono = 2131165270;
    public static int brand_pascoa = 2131165271;
    public static int brand_primavera = 2131165272;
    public static int brand_santos_populares = 2131165273;
    public static int brand_verao = 2131165274;
    public static int foreground_ano_novo = 2131165302;
    public static int foreground_default = 2131165303;
    public static int foreground_halloween = 2131165304;
    public static int foreground_inverno = 2131165305;
    public static int foreground_natal = 2131165306;
    public static int foreground_outono = 2131165307;
    public static int foreground_pascoa = 2131165308;
    public static int foreground_primavera = 2131165309;
    public static int foreground_santos_populares = 2131165310;
    public static int foreground_verao = 2131165311;
    public static int ic_brand = 2131165314;
    public static int logo_11inicial = 2131165322;
    public static int onesignal_small_icon_default = 2131165337;
    public static int pack_showcase_2026 = 2131165338;
    public static int splash_ano_novo = 2131165339;
    public static int splash_default = 2131165340;
    public static int splash_halloween = 2131165341;
    public static int splash_inverno = 2131165342;
    public static int splash_logo = 2131165343;
    public static int splash_natal = 2131165344;
    public static int splash_outono = 2131165345;
    public static int splash_pascoa = 2131165346;
    public static int splash_primavera = 2131165347;
    public static int splash_santos_populares = 2131165348;
    public static int splash_verao = 2131165349;
    public static int start_ano_novo = 2131165350;
    public static int start_default = 2131165351;
    public static int start_halloween = 2131165352;
    public static int start_inverno = 2131165353;
    public static int start_natal = 2131165354;
    public static int start_outono = 2131165355;
    public static int start_pascoa = 2131165356;
    public static int start_primavera = 2131165357;
    public static int start_santos_populares = 2131165358;
    public static int start_verao = 2131165359;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int launcher_ano_novo = 2131492865;
    public static int launcher_default = 2131492866;
    public static int launcher_halloween = 2131492867;
    public static int launcher_inverno = 2131492868;
    public static int launcher_natal = 2131492869;
    public static int launcher_outono = 2131492870;
    public static int launcher_pascoa = 2131492871;
    public static int launcher_primavera = 2131492872;
    public static int launcher_santos_populares = 2131492873;
    public static int launcher_verao = 2131492874;

    private mipmap() {}
  }

  public static final class string {
    public static int admob_app_id = 2131623963;
    public static int admob_banner_id = 2131623964;
    public static int admob_rewarded_id = 2131623965;

    private string() {}
  }

  public static final class style {
    public static int Theme_Inicial11 = 2131689744;
    public static int Theme_Inicial11_Start_AnoNovo = 2131689745;
    public static int Theme_Inicial11_Start_Default = 2131689746;
    public static int Theme_Inicial11_Start_Halloween = 2131689747;
    public static int Theme_Inicial11_Start_Inverno = 2131689748;
    public static int Theme_Inicial11_Start_Natal = 2131689749;
    public static int Theme_Inicial11_Start_Outono = 2131689750;
    public static int Theme_Inicial11_Start_Pascoa = 2131689751;
    public static int Theme_Inicial11_Start_Primavera = 2131689752;
    public static int Theme_Inicial11_Start_SantosPopulares = 2131689753;
    public static int Theme_Inicial11_Start_Verao = 2131689754;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131820545;

    private xml() {}
  }
}
