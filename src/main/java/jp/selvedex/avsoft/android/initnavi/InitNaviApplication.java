/*
 * Application subclass that only holds compile-time settings: debug and release flags, where the
 * master resource (Basic) comes from or whether the bundled ZIP is used instead, how often it is
 * resolved again, and the asset and local paths for modules, HTML pages and the default area JSON.
 * BASIC_RESOLVE_INTERVAL works out to 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
 */
package jp.selvedex.avsoft.android.initnavi;

import android.app.Application;

public class InitNaviApplication extends Application {

    /*
     * デバッグモード.
     */
    public static final boolean DEBUG = (false);

    /*
     * assets のテスト HTML を読み込む.
     */
    public static final boolean LOAD_UNIT_TEST_HTML = (false);

    /**
     * One of three candidate sources for the Basic XML; BASIC_URL is bound to the public one, so
     * this one and the test one are used only if that constant is changed.
     */
    private static final String BASIC_URL_LOCAL =
            "http://192.168.0.100/smartphone_app/common/initnavi/InitNavi_BasicInfo.xml";
    private static final String BASIC_URL_TEST =
            "https://test.appserver.example/smartphone_app/common/initnavi/InitNavi_BasicInfo_Test.xml";
    private static final String BASIC_URL_PUBLIC =
            "https://public.appserver.example/smartphone_app/common/initnavi/InitNavi_BasicInfo.xml";

    /*
     * HTTP によるマスターリソース(Basic) の取得先.
     */
    public static final String BASIC_URL = BASIC_URL_PUBLIC;

    /*
     * マスターリソース(Basic) をサーバから取得する.
     * 
     * false の場合は assets の ZIP file を Basic とみなして利用する.
     */
    public static final boolean USE_SERVER_BASIC = (true);

    /*
     * 公開かテストか.
     */
    public static final boolean PUBLIC_RELEASE = (true);

    /*
     * リリース判定用.
     */
    public static final boolean PROTECTED_RELEASE = (false);

    /*
     * Basic のみをバリデートする場合は true.
     */
    public static final boolean WEBVIEW_VALIDATE_BASIC = (true);

    /*
     * リソースの判定を常にサーバ側で行なう場合は true.
     */
    public static final boolean BASIC_RESOLVE_ALWAYS = (false);

    /*
     * マスターリソース(Basic) の取得間隔(msec).
     */
    public static final long BASIC_RESOLVE_INTERVAL = (24 * 60 * 60 * 1000L);

    /*
     * マスターリソースの判定時にモジュール ZIP ファイルを削除するか.
     */
    public static final boolean REMOVE_MODULE_BEFORE_RESOLVE = (false);

    /*
     * リソースの配置.
     */
    public static final String LOCAL_BASIC = "InitNavi_BasicInfo.xml";

    /**
     * Resolves to zip/InitNavi_BasicInfo.xml, the bundled Basic, in the same assets folder as
     * ASSETS_MODULE_ZIP_DIR.
     */
    public static final String ASSETS_BASIC = "zip/" + LOCAL_BASIC;

    public static final String ASSETS_MODULE_ZIP_DIR = "zip";

    public static final String LOCAL_DOCUMENT_ROOT = "docroot";

    public static final String TEST_HTML = "test/index.html";

    public static final String BOOT_HTML = "index.html";

    public static final String INDEX_MODULE_ID = "SelectProduct";
    /**
     * Same value as BOOT_HTML, so the index page and the boot page are one file.
     */
    public static final String INDEX_HTML = BOOT_HTML;

    /*
     * デフォルトJSON.
     */
    public static final String AREA_JSON = "shared_area/Area.json";

    /*
     * デフォルト国コード.
     */
    public static final String DEFAULT_COUNTRY = "JP";
}
