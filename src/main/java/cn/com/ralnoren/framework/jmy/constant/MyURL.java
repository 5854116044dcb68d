/*
 * Builds every server endpoint URL by appending a path to headURL, which the jmy.server system
 * property can override. Endpoints without arguments are static strings, some ending in "?" or
 * "session_id=" so callers append their parameters. Endpoints with arguments are methods that
 * concatenate the values into the query string as given. All these strings are built from headURL
 * when the class loads, so the property must be set before the first use of this class.
 */
package cn.com.ralnoren.framework.jmy.constant;

/**
 * 请求网络 URL地址
 */
public class MyURL {
    /** 图片域名的 主要 URL地址*/
    public static final String headURL = System.getProperty("jmy.server", "http://203.0.113.4:8080/");

    public static final String lanHeadURL = "http://192.168.1.200:8082/";

    /**
     * 接口名称   登入接口
     */
    public static String LOGIN = headURL + "api/supplier_login";

    /**
     * 接口名称  退出登入接口
     */
    public static String EXIT_LOGIN = headURL + "api/supplier_logout";


    /**
     * 接口名称  修改密码接口
     */
    public static String REVAMP_PASSWORD = headURL + "api/supplier/reset_password";


    /**
     * 接口名称  发布广告接口
     */
    public static String POST_ADVERT = headURL + "api/supplier/ad/publish?";


    /**
     * 接口名称  发布商品接口
     */
    public static String POST_TRADE = headURL + "api/supplier/product/publish/save?";


    /**
     * 接口名称  广告类型接口
     */
    public static String ADVERT_TYPE = headURL + "api/supplier/ad/position?pageSize=10&pageNumber=1&session_id=";


    /**
     * 接口名称  供货方式接口
     */
    public static String SUPPLY_MODE = headURL + "api/supplier/distribution?session_id=";


    /**
     * 接口名称  商品分类接口
     */
    public static String GOODS_CLASS = headURL + "api/supplier/product_category?session_id=";


    /**
     * 接口名称  商品品牌接口
     */
    public static String GOODS_BRAND = headURL + "api/supplier/brand?session_id=";


    /**
     * 接口名称  广告修改接口
     */
    public static String REVAMP_ADVERT = headURL + "api/supplier/ad/modify/update?";


    /**
     * 接口名称  个人资料 查看接口
     */
    public static String PERSON_INFO_SHOW = headURL + "api/supplier/profile/view?session_id=";


    /**
     * 接口名称  个人资料 修改接口
     */
    public static String PERSON_INFO_REVAMP = headURL + "api/supplier/profile/update?";

    /**
     * 接口名称   首页广告轮播接口
     */
    public static String HOME_ADVERT_CAROUSEL(String session_id, String pageSize, String pageNumber) {
        // Page arguments are strings; "10" and "1" give ...&pageSize=10&pageNumber=1.
        return headURL + "api/supplier/swap_img?session_id=" + session_id + "&pageSize=" + pageSize + "&pageNumber=" + pageNumber;
    }


    /**
     * 接口名称   广告管理接口  id, title, review, create_date, ad_type, img_path
     */
    public static String ADVERT_MANAGE(String session_id, String tag, String pageSize, String pageNumber) {
        // Returns the records whose id, title, review, create_date, ad_type and img_path keys
        // AdvertisingAdapter reads.
        return headURL + "api/supplier/ad?session_id=" + session_id + "&tag=" + tag + "&pageSize=" + pageSize + "&pageNumber=" + pageNumber;
    }


    /**
     * 接口名称   商品管理接口  id, name, sn, price, review, disImg
     */
    public static String COMMODITY_MANAGE(String session_id, String tag, String pageSize, String pageNumber) {
        // Returns the records whose name, sn, price, review and disImg keys CommodityAdapter
        // reads.
        return headURL + "api/supplier/product?session_id=" + session_id + "&tag=" + tag + "&pageSize=" + pageSize + "&pageNumber=" + pageNumber;
    }


    /**
     * 接口名称   新闻公告接口
     */
    public static String NEWS_NOTICE(String session_id, String pageSize, String pageNumber) {
        return headURL + "api/supplier/news/list?session_id=" + session_id + "&pageSize=" + pageSize + "&pageNumber=" + pageNumber;
    }


    /**
     * 接口名称   删除广告接口  ad_id
     */
    public static String DELETE_ADVERT(String session_id, String ad_id) {
        // Called by AdvertisingAdapter.deleteAdvert, which treats a status field of "true" in the
        // reply as success.
        return headURL + "api/supplier/ad/delete?session_id=" + session_id + "&ad_id=" + ad_id;
    }


    /**
     * 接口名称   删除商品接口
     */
    public static String DELETE_GOODS(String session_id, String gid) {
        // The product id goes in the id parameter, while adverts use ad_id.
        return headURL + "api/supplier/product/delete?session_id=" + session_id + "&id=" + gid;
    }


    /**
     * 接口名称   验证商品货号接口
     */
    public static String VERIFY_GOODS_SN(String session_id,String sn) {
        // The item number is appended as given, alongside the session id.
        return headURL + "api/supplier/sn_check?session_id=" + session_id + "&sn=" + sn;
    }


    /**
     * 接口名称   商品详情修改
     */
    public static String GOODS_DETAILS(String session_id, String id) {
        // Takes the same session and id as GOODS_DETAILS_H5 but targets the modify path.
        return headURL + "api/supplier/product/modify?session_id=" + session_id + "&id=" + id;
    }


    /**
     * 接口名称   商品详情 H5内容
     */
    public static String GOODS_DETAILS_H5(String session_id, String id) {
        // Same parameters as GOODS_DETAILS, on the detail path.
        return headURL + "api/supplier/product/detail?session_id=" + session_id + "&id=" + id;
    }


    /**
     * 接口名称   新闻详情 H5内容
     */
    public static String NEWS_DETAILS(String session_id, String id) {
        // Takes the same session and id pair as the product detail URLs, on the news path.
        return headURL + "api/supplier/news/detail?session_id=" + session_id + "&id=" + id;
    }

}
