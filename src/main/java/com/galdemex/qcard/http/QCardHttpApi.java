/*
 * Wraps each server endpoint the client uses in one method that returns only after the reply is
 * parsed. Each method joins BASE_URL with a fixed relative path and puts its arguments as
 * name-value pairs on a GET or POST built by the inherited createHttpGet or createHttpPost. It
 * then passes that request to doHttpRequest with a parser that turns the reply into a domain
 * object. List endpoints wrap an element parser in GroupParser, so the result is a Group of that
 * element type. All calls go through one instance from getInstance, which shares a single
 * DefaultHttpClient created when the class loads. The Weibo helpers instead fetch a full URL the
 * caller supplies with doGet, and nothing here catches the exceptions that these calls declare.
 */
package com.galdemex.qcard.http;

import com.galdemex.qcard.domain.Ad;
import com.galdemex.qcard.domain.Address;
import com.galdemex.qcard.domain.AddressReturn;
import com.galdemex.qcard.domain.App;
import com.galdemex.qcard.domain.Area;
import com.galdemex.qcard.domain.AwardPoint;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.domain.BindStatus;
import com.galdemex.qcard.domain.Category;
import com.galdemex.qcard.domain.City;
import com.galdemex.qcard.domain.DicePointRule;
import com.galdemex.qcard.domain.Event;
import com.galdemex.qcard.domain.FollowStatus;
import com.galdemex.qcard.domain.ForgotPassword;
import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.HomeItem;
import com.galdemex.qcard.domain.MyAd;
import com.galdemex.qcard.domain.MyPoint;
import com.galdemex.qcard.domain.Order;
import com.galdemex.qcard.domain.Points;
import com.galdemex.qcard.domain.QMessage;
import com.galdemex.qcard.domain.Qrcode;
import com.galdemex.qcard.domain.RemainCount;
import com.galdemex.qcard.domain.Result;
import com.galdemex.qcard.domain.Ticket;
import com.galdemex.qcard.domain.Treasure;
import com.galdemex.qcard.domain.User;
import com.galdemex.qcard.domain.Version;
import com.galdemex.qcard.domain.WeiboUser;
import com.galdemex.qcard.domain.Winner;
import com.galdemex.qcard.error.QCardException;
import com.galdemex.qcard.error.QCardParseException;
import com.galdemex.qcard.parser.AdDetailParser;
import com.galdemex.qcard.parser.AdParser;
import com.galdemex.qcard.parser.AddressParser;
import com.galdemex.qcard.parser.AppParser;
import com.galdemex.qcard.parser.AreaParser;
import com.galdemex.qcard.parser.AwardPointParser;
import com.galdemex.qcard.parser.BasicTypeParser;
import com.galdemex.qcard.parser.BasicUserParser;
import com.galdemex.qcard.parser.BindStatusParser;
import com.galdemex.qcard.parser.CategoryParser;
import com.galdemex.qcard.parser.CityParser;
import com.galdemex.qcard.parser.DicePointRuleParser;
import com.galdemex.qcard.parser.EventParser;
import com.galdemex.qcard.parser.FollowStatusParser;
import com.galdemex.qcard.parser.ForgotPasswordTypeParser;
import com.galdemex.qcard.parser.GroupParser;
import com.galdemex.qcard.parser.HomeItemParser;
import com.galdemex.qcard.parser.ItemOrderParser;
import com.galdemex.qcard.parser.MyAdParser;
import com.galdemex.qcard.parser.MyPointParser;
import com.galdemex.qcard.parser.OrderDetailParser;
import com.galdemex.qcard.parser.OrderParser;
import com.galdemex.qcard.parser.PointsParser;
import com.galdemex.qcard.parser.QMessageParser;
import com.galdemex.qcard.parser.QrcodeParser;
import com.galdemex.qcard.parser.RemainCountParser;
import com.galdemex.qcard.parser.ResultParser;
import com.galdemex.qcard.parser.ReturnTypeParser;
import com.galdemex.qcard.parser.TicketParser;
import com.galdemex.qcard.parser.TreasureParser;
import com.galdemex.qcard.parser.UserParser;
import com.galdemex.qcard.parser.VersionParser;
import com.galdemex.qcard.parser.WeiboLoginParser;
import com.galdemex.qcard.parser.WeiboUserInfoParser;
import com.galdemex.qcard.parser.WinnerParser;
import com.galdemex.qcard.util.JsonUtil;
import com.galdemex.qcard.util.ManifestUtil;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds no state beyond the client handed to super, and every method is a stateless mapping from
 * arguments to one request. Adding an endpoint therefore means one path constant plus one method
 * in the same shape.
 */
public class QCardHttpApi extends AbstractHttpApi {
    /**
     * Filled lazily by getInstance on its first call and null until then.
     */
    private static QCardHttpApi instance = null;
    /**
     * Built once during class initialization by the inherited createHttpClient and given to the
     * shared instance, so every request made through getInstance uses this one client.
     */
    private static final DefaultHttpClient mHttpClient = createHttpClient();

    /**
     * Public, so a caller can build a separate instance around its own client; doing so does not
     * change what getInstance returns.
     */
    public QCardHttpApi(DefaultHttpClient httpClient) {
        super(httpClient);
    }

    /**
     * Read once from ManifestUtil when the class initializes, and every path below is appended by
     * plain string concatenation. The paths have no leading slash, so this value must end with
     * one. A base ending in "/api/" plus LOGIN gives ".../api/paipai/user/login", while a base
     * ending in "/api" would give ".../apipaipai/user/login".
     */
    private static String BASE_URL = ManifestUtil.getApiUrl();
    private static String REGISTER_EMAIL = "paipai/user/register_email";
    private static String REGISTER_MOBILE = "paipai/user/register_mobile";
    private static String LOGIN = "paipai/user/login";
    private static String AD_CATEGORY = "paipai/activity/get_ad_category";
    private static String VERSION = "paipai/system/version";
    private static String HOT_ADS = "paipai/activity/get_hottest_ads";
    private static String SORT_ADS = "paipai/activity/get_ads_list";
    private static String FOLLOW_AD = "paipai/activity/follow_ad";
    private static String FOLLOW_STATUS = "paipai/activity/get_ad_follow_status";
    private static String DEL_FOLLOW_AD = "paipai/activity/del_follow_ad";
    private static String FOLLOW_ADS_LIST = "paipai/activity/follow_ads_list";
    private static String JOIN_ADS_LIST = "paipai/activity/join_ads_list";
    private static String ORDER_LIST = "paipai/user/get_order_list";
    private static String ORDER_DETAIL = "paipai/user/get_order_detail";
    private static String GET_USER_BASIC_INFO = "paipai/user/get_user_account_info";
    private static String GET_UNREAD_MESSAGE = "paipai/message/getUnreadMsgList";
    private static String UPDATE_USER_BASIC_INFO = "paipai/user/update_user_account_info";
    /**
     * Unlike most paths, this one has no paipai/ prefix, so it resolves under a different root of
     * the same base; CITY_LIST and AREA_LIST likewise sit under system/index.
     */
    private static String GET_VERIFICATION_CODE = "user/register/get_verification_code";

    private static String VERIFICATION_CODE = "paipai/user/verify_mobile_code";
    private static String GET_ADDRESS = "paipai/user/get_user_address_list";
    private static String SET_DEFAULT_ADDRESS = "paipai/user/set_user_default_address";
    private static String ADD_ADDRESS = "paipai/user/add_user_address";
    private static String GET_ACTIVITY_DETAIL = "paipai/activity/get_activity_detail";
    private static String RECOMMEND_APP = "paipai/activity/get_app_recommend";
    private static String HIT_TREASURE = "paipai/activity/hit_treasure";
    private static String TREASURE_COUNT = "paipai/activity/get_user_treasure_available_cnt";
    private static String UPDATE_ORDER_ADDRESS = "paipai/activity/update_order_address";
    private static String GET_QRCODE_PIC = "paipai/activity/get_code_pic";
    private static String GET_ORDER_DETAIL = "paipai/activity/get_item_order_detail";
    private static String CITY_LIST = "system/index/get_city_list";
    private static String AREA_LIST = "system/index/get_all_areas";
    private static String GET_TICKET = "paipai/user/get_ticket";
    private static String GET_BIND_MOBILE_STATUS = "paipai/user/get_bind_mobile_status";
    private static String SINA_LOGIN = "paipai/user/sina_login";
    private static String FORGOT_PASSWORD = "paipai/user/forgot_password";
    private static String UPDATE_PASSWORD = "paipai/user/verify_code_update_password";
    private static String BIND_WEIBO = "paipai/third/bind_weibo";
    private static String WEIBO_SHARE = "paipai/third/share";
    private static String PUSH_REGISTER = "paipai/notification/register_phone";
    private static String PUSH_LOGIN = "paipai/notification/user_login_phone";
    private static String PUSH_LOGOUT = "paipai/notification/user_logout_phone";
    private static String SSO_VERIFY_ST = "paipai/user/sso_verify_st";
    private static String LOGIN_WITH_TOKEN = "paipai/user/login_with_token";
    private static String GET_AD_DETAIL = "paipai/activity/get_ad_detail";
    private static String GET_DICE_POINT_RULE = "paipai/activity/get_dice";
    private static String GET_POINTS = "paipai/user/get_point";
    private static String GET_WINNER_LIST = "paipai/activity/get_winner_list";
    private static String PLAY_DICE = "paipai/activity/play_dice";
    private static String GET_RECOMMEND_LIST = "paipai/activity/get_recommend_list";
    private static String GET_POINT_DETAIL_LIST = "paipai/user/get_point_detail_list";
    private static String USER_SIGN_IN = "paipai/activity/user_sign_in";

    /**
     * Creates the instance on the first call and returns that same object on every later call,
     * always wrapping the shared mHttpClient.
     */
    public static QCardHttpApi getInstance() {
        if (instance == null) {
            instance = new QCardHttpApi(mHttpClient);
        }
        return instance;
    }

    //version
    public Version getVersion() throws QCardException, QCardParseException,
            IOException {
        // A plain GET with no parameters; whatever VersionParser produces is returned unchanged.
        HttpGet request = createHttpGet(BASE_URL + VERSION);
        Version version = doHttpRequest(request, new VersionParser());
        return version;
    }

    //register_mobile
    public BasicType registerPhone(String phone, String password,
                                   String nickName, String valiCode) throws QCardException,
            QCardParseException, IOException {
        // Sent as a POST form. nickName + "" turns a null nick name into the text "null" rather
        // than leaving the field empty, so a caller with no nick should pass "" instead.
        HttpPost request = createHttpPost(BASE_URL + REGISTER_MOBILE,
                new BasicNameValuePair("phone", phone),
                new BasicNameValuePair("password", password),
                new BasicNameValuePair("name", nickName + ""),
                new BasicNameValuePair("verificationCode", valiCode));
        BasicType regType = doHttpRequest(request, new BasicTypeParser());
        return regType;
    }

    //register_email
    public BasicType registerEmail(String email, String password,
                                   String nickName) throws QCardException,
            QCardParseException, IOException {
        // The same form as registerPhone without the phone and the verification code; the nick
        // name gets the same + "" treatment, so null becomes "null".
        HttpPost request = createHttpPost(BASE_URL + REGISTER_EMAIL,
                new BasicNameValuePair("email", email),
                new BasicNameValuePair("password", password),
                new BasicNameValuePair("name", nickName + ""));
        BasicType regType = doHttpRequest(request, new BasicTypeParser());
        return regType;
    }

    //login
    public User login(String username, String password, String loginSign)
            throws QCardException, QCardParseException, IOException {
        // The credentials travel in the POST body, not the URL, and loginsign is passed through
        // untouched. UserParser builds the User, the same parser loginByToken uses, so both logins
        // yield objects read the same way.
        HttpPost request = createHttpPost(BASE_URL + LOGIN, new BasicNameValuePair(
                        "username", username),
                new BasicNameValuePair("password", password),
                new BasicNameValuePair("loginsign", loginSign));
        User user = doHttpRequest(request, new UserParser());
        return user;
    }

    //get_ad_category
    public Group<Category> getCategory() throws QCardException,
            QCardParseException, IOException {
        HttpGet request = createHttpGet(BASE_URL + AD_CATEGORY);
        // GroupParser applies CategoryParser to each element and yields a Group<Category>; every
        // list method below follows this pattern with its own element parser.
        Group<Category> categoryList = doHttpRequest(request,
                new GroupParser<Category>(new CategoryParser()));
        return categoryList;
    }

    //get_hottest_ads
    public Group<Ad> getHotAds(String cityId) throws QCardException,
            QCardParseException, IOException {
        // Only cityId is sent, as given, with no paging or category filter.
        HttpGet request = createHttpGet(BASE_URL + HOT_ADS,
                new BasicNameValuePair("city_id", cityId));
        Group<Ad> adList = doHttpRequest(request, new GroupParser<Ad>(
                new AdParser()));
        return adList;
    }

    //get_ads_list
    public Group<Ad> getAdList(String cityId, String categoryId,
                               int orderType, int pageSize, int page) throws QCardException,
            QCardParseException, IOException {
        // The int arguments become decimal text through + "": orderType 2, pageSize 20 and page 1
        // are sent as order_type=2, page_size=20 and page=1. pageSize comes before page in the
        // signature, so swapping them at a call site still compiles but asks for a different page.
        HttpGet request = createHttpGet(BASE_URL + SORT_ADS,
                new BasicNameValuePair("city_id", cityId),
                new BasicNameValuePair("category_id", categoryId),
                new BasicNameValuePair("order_type", orderType + ""),
                new BasicNameValuePair("page_size", pageSize + ""),
                new BasicNameValuePair("page", page + ""));
        Group<Ad> adList = doHttpRequest(request, new GroupParser<Ad>(
                new AdParser()));
        return adList;
    }

    //follow_ad
    public BasicType followAd(String adId) throws QCardException,
            QCardParseException, IOException {
        // Changes state on the server through a GET that carries only ad_id; no user id is part of
        // the request.
        HttpGet request = createHttpGet(BASE_URL + FOLLOW_AD, new BasicNameValuePair(
                "ad_id", adId));
        BasicType bt = doHttpRequest(request, new BasicTypeParser());
        return bt;
    }

    //del_follow_ad
    public BasicType delFollowAd(String adId) throws QCardException,
            QCardParseException, IOException {
        // The counterpart of followAd with the same single parameter; both return a BasicType
        // whose content BasicTypeParser decides.
        HttpGet request = createHttpGet(BASE_URL + DEL_FOLLOW_AD,
                new BasicNameValuePair("ad_id", adId));
        BasicType bt = doHttpRequest(request, new BasicTypeParser());
        return bt;
    }

    //get_ad_follow_status
    public FollowStatus getFollowStatus(String adId) throws QCardException,
            QCardParseException, IOException {
        HttpGet request = createHttpGet(BASE_URL + FOLLOW_STATUS,
                new BasicNameValuePair("ad_id", adId));
        // Reads the follow state that followAd and delFollowAd change, for the same ad_id.
        FollowStatus followStatus = doHttpRequest(request,
                new FollowStatusParser());
        return followStatus;
    }

    //follow_ads_list
    public Group<Ad> getFollowAdList(String cityId, int pageSize, int page) throws QCardException,
            QCardParseException, IOException {
        // cityId + "" sends "null" when cityId is null. The signature takes pageSize before page
        // although the pairs are added page first, so callers must follow the signature.
        HttpGet request = createHttpGet(BASE_URL + FOLLOW_ADS_LIST,
                new BasicNameValuePair("city_id", cityId + ""),
                new BasicNameValuePair("page", page + ""),
                new BasicNameValuePair("page_size", pageSize + ""));
        Group<Ad> adList = doHttpRequest(request, new GroupParser<Ad>(
                new AdParser()));
        return adList;
    }

    //join_ads_list
    public Group<MyAd> getJoinAdList(String cityId, int pageSize, int page) throws QCardException,
            QCardParseException, IOException {
        // The same query as getFollowAdList against a different path, but FollowAdList elements
        // are Ad while these are parsed as MyAd by MyAdParser.
        HttpGet request = createHttpGet(BASE_URL + JOIN_ADS_LIST,
                new BasicNameValuePair("city_id", cityId + ""),
                new BasicNameValuePair("page", page + ""),
                new BasicNameValuePair("page_size", pageSize + ""));
        Group<MyAd> adList = doHttpRequest(request, new GroupParser<MyAd>(
                new MyAdParser()));
        return adList;
    }

    //get_order_list
    public Group<Order> getMyOrderList(int pageSize, int page) throws QCardException,
            QCardParseException, IOException {
        // Paged like the ad lists but without a city; each row goes through OrderParser, which is
        // separate from the OrderDetailParser of getOrderDetail.
        HttpGet request = createHttpGet(BASE_URL + ORDER_LIST,
                new BasicNameValuePair("page", page + ""),
                new BasicNameValuePair("page_size", pageSize + ""));
        Group<Order> orderList = doHttpRequest(request, new GroupParser<Order>(
                new OrderParser()));
        return orderList;
    }

    //get_order_detail
    public Order getOrderDetail(String orderId) throws QCardException,
            QCardParseException, IOException {
        // Uses OrderDetailParser rather than the list's OrderParser, so this Order and the list
        // rows are read by different parsers; a null orderId is sent as "null".
        HttpGet request = createHttpGet(BASE_URL + ORDER_DETAIL,
                new BasicNameValuePair("order_id", orderId + ""));
        Order order = doHttpRequest(request, new OrderDetailParser());
        return order;
    }

    //get_user_account_info
    public User getBasicUserInfo() throws QCardException,
            QCardParseException, IOException {
        // BasicUserParser builds this User, so its fields are whatever that parser reads, which
        // need not match the User that UserParser returns at login.
        HttpGet request = createHttpGet(BASE_URL + GET_USER_BASIC_INFO);
        User user = doHttpRequest(request, new BasicUserParser());
        return user;
    }

    //get_unread_message
    public Group<QMessage> getQMessage() throws QCardException,
            QCardParseException, IOException {
        // is_read is fixed at "0" and nothing is paged, so the whole requested set comes back in
        // one Group.
        HttpGet request = createHttpGet(BASE_URL + GET_UNREAD_MESSAGE, new BasicNameValuePair("is_read", "0"));
        Group<QMessage> messages = doHttpRequest(request, new GroupParser<QMessage>(new QMessageParser()));
        return messages;
    }

    //update_user_account_info
    public BasicType updateBasicUserInfo(String json) throws QCardException,
            QCardParseException, IOException {
        // The caller builds the JSON, and it is sent unchanged as the single POST field
        // update_data, so its structure is entirely the caller's responsibility.
        HttpPost request = createHttpPost(BASE_URL + UPDATE_USER_BASIC_INFO, new BasicNameValuePair("update_data", json));
        BasicType basicType = doHttpRequest(request, new BasicTypeParser());
        return basicType;
    }

    //get_verification_code
    public BasicType getVerificationCode(String phone) throws QCardException,
            QCardParseException, IOException {
        // Sends only the phone, as a GET query, so the number appears in the request URL.
        HttpGet request = createHttpGet(BASE_URL + GET_VERIFICATION_CODE, new BasicNameValuePair("phone", phone));
        BasicType bt = doHttpRequest(request, new BasicTypeParser());
        return bt;
    }

    //verify_mobile_code
    public BasicType validateCode(String phone, String valiCode) throws QCardException,
            QCardParseException, IOException {
        // Checks a phone and code pair on its own; registerPhone later sends the same pair under
        // the same verificationCode name.
        HttpGet request = createHttpGet(BASE_URL + VERIFICATION_CODE, new BasicNameValuePair("phone", phone), new BasicNameValuePair("verificationCode", valiCode));
        BasicType bt = doHttpRequest(request, new BasicTypeParser());
        return bt;
    }

    //get_user_address_list
    public Group<Address> getUserAddressList() throws QCardException,
            QCardParseException, IOException {
        // No parameters are sent, so the request names no user; the full list arrives in one Group
        // parsed by AddressParser.
        HttpGet request = createHttpGet(BASE_URL + GET_ADDRESS);
        Group<Address> addresses = doHttpRequest(request, new GroupParser<Address>(
                new AddressParser()));
        return addresses;
    }

    //add_user_address
    public AddressReturn addUserAddress(String receiver,
                                        String provinceCode, String provinceName, String cityCode, String cityName,
                                        String areaCode, String areaName, String address, String postCode,
                                        String mobile) throws QCardException, QCardParseException, IOException {
        // The pairs follow a different order from the parameters: area comes right after receiver,
        // then province, then city, while the signature lists province, city, area. The codes go
        // through + "", so a null code becomes "null", and postCode travels as zip_code.
        // ReturnTypeParser reads the reply into an AddressReturn, not a BasicType.
        HttpPost request = createHttpPost(BASE_URL + ADD_ADDRESS, new BasicNameValuePair(
                        "receiver", receiver),
                new BasicNameValuePair("area", areaCode + ""),
                new BasicNameValuePair("area_name", areaName),
                new BasicNameValuePair("province", provinceCode + ""),
                new BasicNameValuePair("province_name", provinceName),
                new BasicNameValuePair("city", cityCode + ""),
                new BasicNameValuePair("city_name", cityName),
                new BasicNameValuePair("address", address),
                new BasicNameValuePair("zip_code", postCode),
                new BasicNameValuePair("mobile", mobile));
        AddressReturn addRes = doHttpRequest(request, new ReturnTypeParser());
        return addRes;
    }

    //set_user_default_address
    public BasicType setDefaultUserAddress(String addressId) throws QCardException,
            QCardParseException, IOException {
        // A state change sent as a GET that carries only address_id.
        HttpGet request = createHttpGet(BASE_URL + SET_DEFAULT_ADDRESS, new BasicNameValuePair("address_id", addressId));
        BasicType bt = doHttpRequest(request, new BasicTypeParser());
        return bt;
    }

    //get_activity_detail
    public Event getEventDetail(String aid) throws QCardException,
            QCardParseException, IOException {
        // The id is sent under the name aid, and EventParser builds the Event.
        HttpGet request = createHttpGet(BASE_URL + GET_ACTIVITY_DETAIL, new BasicNameValuePair("aid", aid));
        Event event = doHttpRequest(request, new EventParser());
        return event;
    }

    //get_app_recommend
    public Group<App> getRecommendApp() throws QCardException,
            QCardParseException, IOException {
        // A list with no parameters, parsed element by element by AppParser.
        HttpGet request = createHttpGet(BASE_URL + RECOMMEND_APP);
        Group<App> appList = doHttpRequest(request, new GroupParser<App>(
                new AppParser()));
        return appList;
    }

    //hit_treasure
    public Treasure hitTreasure(String adId, String cityId, String phone) throws QCardException,
            QCardParseException, IOException {
        // cityId + "" sends "null" for a null city, while adId and phone are sent as given.
        // TreasureParser builds the Treasure, the same type and parser that playDice uses.
        HttpGet request = createHttpGet(BASE_URL + HIT_TREASURE,
                new BasicNameValuePair("ad_id", adId),
                new BasicNameValuePair("city_id", cityId + ""),
                new BasicNameValuePair("phone", phone));
        Treasure treasure = doHttpRequest(request, new TreasureParser());
        return treasure;
    }

    // get_user_treasure_available_cnt
    public RemainCount getTreasureCount() throws QCardException,
            QCardParseException, IOException {
        // No parameters; RemainCountParser builds the RemainCount.
        HttpGet request = createHttpGet(BASE_URL + TREASURE_COUNT);
        RemainCount remainCount = doHttpRequest(request, new RemainCountParser());
        return remainCount;
    }

    //update_order_address
    public BasicType updateOrderAddress(Address address, String orderId) throws QCardException,
            QCardParseException, IOException {
        // address must not be null, because every pair reads from it before the request exists.
        // The area code, area name and city code go through + "", so nulls become "null", while
        // the other getters' values are sent as returned. No province or zip code is sent, even
        // though addUserAddress stores them.
        HttpGet request = createHttpGet(BASE_URL + UPDATE_ORDER_ADDRESS,
                new BasicNameValuePair("receive_name", address.getReceiverName()),
                new BasicNameValuePair("receive_phone", address.getReceiverMobile()),
                new BasicNameValuePair("area_id", address.getAreaCode() + ""),
                new BasicNameValuePair("area_name", address.getAreaName() + ""),
                new BasicNameValuePair("city_id", address.getCityCode() + ""),
                new BasicNameValuePair("city_name", address.getCityName()),
                new BasicNameValuePair("address_id", address.getId()),
                new BasicNameValuePair("address", address.getAddress()),
                new BasicNameValuePair("order_id", orderId));
        BasicType bt = doHttpRequest(request, new BasicTypeParser());
        return bt;
    }

    //get_code_pic
    public Qrcode getQrcord(String eventId, String codeNo, String itemId) throws QCardException,
            QCardParseException, IOException {
        // eventId goes out as activity_id, and all three values are sent as given; QrcodeParser
        // decides what the Qrcode holds.
        HttpGet request = createHttpGet(BASE_URL + GET_QRCODE_PIC,
                new BasicNameValuePair("activity_id", eventId),
                new BasicNameValuePair("code_no", codeNo),
                new BasicNameValuePair("item_id", itemId));
        Qrcode qrcode = doHttpRequest(request, new QrcodeParser());
        return qrcode;
    }

    //get_item_order_detail
    public MyAd getItemOrderDetail(String itemId) throws QCardException,
            QCardParseException, IOException {
        // itemId is sent as item_order_id, and the result is a MyAd, the type getJoinAdList
        // returns, but here ItemOrderParser builds it.
        HttpGet request = createHttpGet(BASE_URL + GET_ORDER_DETAIL, new BasicNameValuePair("item_order_id", itemId));
        MyAd itemOrder = doHttpRequest(request, new ItemOrderParser());
        return itemOrder;
    }

    //get_city_list
    public Group<City> getCityList() throws QCardException,
            QCardParseException, IOException {
        // Unpaged, with CityParser applied to each element.
        HttpGet request = createHttpGet(BASE_URL + CITY_LIST);
        Group<City> cities = doHttpRequest(request, new GroupParser<City>(
                new CityParser()));
        return cities;
    }

    //get_all_areas
    public Group<Area> getAreaList() throws QCardException,
            QCardParseException, IOException {
        HttpGet request = createHttpGet(BASE_URL + AREA_LIST);
        // An unpaged list from the system/index root, with AreaParser applied to each element.
        Group<Area> areas = doHttpRequest(request, new GroupParser<Area>(new AreaParser()));
        return areas;
    }

    //get_ticket
    public Ticket getTicket() throws QCardException, QCardParseException,
            IOException {
        // No parameters; TicketParser builds the Ticket.
        HttpGet request = createHttpGet(BASE_URL + GET_TICKET);
        Ticket ticket = doHttpRequest(request, new TicketParser());
        return ticket;
    }

    //get_bind_mobile_status
    public BindStatus getBindMobileStatus(String phone) throws QCardException,
            QCardParseException, IOException {
        // The phone argument travels under the name mobile.
        HttpGet request = createHttpGet(BASE_URL + GET_BIND_MOBILE_STATUS, new BasicNameValuePair("mobile", phone));
        BindStatus bindStatus = doHttpRequest(request, new BindStatusParser());
        return bindStatus;
    }

    /**
     * Fetches a full URL that the caller builds, without BASE_URL, and returns the response text
     * unparsed; anything doGet throws passes through as the broad Exception declared here.
     */
    public String getWeiboOauthToken(String baseUrl) throws Exception {
        return doGet(baseUrl);
    }

    /**
     * Behaves exactly like getWeiboOauthToken; only the URL the caller passes differs, and the
     * caller parses the returned text.
     */
    public String getWeiboAccessToken(String baseUrl) throws Exception {
        return doGet(baseUrl);
    }

    //sina_login
    public User sinaLogin(String nick, String token, String tokenSecret, String uid) throws QCardException, QCardParseException, IOException {
        // All four values go in the query string as given, including the token secret.
        // WeiboLoginParser, not the UserParser of login, builds the User.
        HttpGet request = createHttpGet(BASE_URL + SINA_LOGIN,
                new BasicNameValuePair("sina_user_name", nick),
                new BasicNameValuePair("uid", uid),
                new BasicNameValuePair("oauth_token", token),
                new BasicNameValuePair("oauth_token_secret", tokenSecret));
        User user = doHttpRequest(request, new WeiboLoginParser());
        return user;
    }

    public String getWeiboUserInfo(String baseUrl) throws Exception {
        // Fetches raw JSON from the caller's URL and parses it locally instead of going through
        // doHttpRequest.
        String json = doGet(baseUrl);
        WeiboUser user = JsonUtil.consume(new WeiboUserInfoParser(), json);
        // Prefers the name and falls back to the nick name. It returns null when parsing gave no
        // user or both are null, so a user with a null name and the nick "abc" yields "abc".
        if (user != null) {
            if (user.getName() != null) {
                return user.getName();
            } else if (user.getNickName() != null) {
                return user.getNickName();
            }
        }
        return null;
    }

    //forgot_password
    public ForgotPassword forgotPassword(String account) throws QCardException, QCardParseException, IOException {
        // The single account value is sent as given, and ForgotPasswordTypeParser turns the reply
        // into a ForgotPassword.
        HttpGet request = createHttpGet(BASE_URL + FORGOT_PASSWORD, new BasicNameValuePair("account", account));
        ForgotPassword type = doHttpRequest(request, new ForgotPasswordTypeParser());
        return type;
    }

    //verify_code_update_password
    public BasicType updatePassword(String phone, String password, String validateCode) throws QCardException, QCardParseException, IOException {
        // A POST form where the phone goes under the name account, as in forgotPassword, and the
        // code goes as code rather than the verificationCode name used at registration.
        HttpPost request = createHttpPost(BASE_URL + UPDATE_PASSWORD, new BasicNameValuePair("account", phone), new BasicNameValuePair("password", password),
                new BasicNameValuePair("code", validateCode));
        BasicType type = doHttpRequest(request, new BasicTypeParser());
        return type;
    }

    //share
    public BasicType shareWeibo(String eventId, String cityId) throws QCardException, QCardParseException, IOException {
        // eventId travels as activity_id, and only the two ids are sent.
        HttpGet request = createHttpGet(BASE_URL + WEIBO_SHARE, new BasicNameValuePair("activity_id", eventId), new BasicNameValuePair("city_id", cityId));
        BasicType type = doHttpRequest(request, new BasicTypeParser());
        return type;
    }

    //bind_weibo
    public BasicType bindWeibo(String uid, String userName, String oauthToken, String oauthTokenSecret) throws QCardException, QCardParseException, IOException {
        // Sends the same four Weibo values under the same names as sinaLogin, but BasicTypeParser
        // reads the reply instead of producing a User.
        HttpGet request = createHttpGet(BASE_URL + BIND_WEIBO, new BasicNameValuePair("uid", uid), new BasicNameValuePair("sina_user_name", userName),
                new BasicNameValuePair("oauth_token", oauthToken), new BasicNameValuePair("oauth_token_secret", oauthTokenSecret));
        BasicType type = doHttpRequest(request, new BasicTypeParser());
        return type;
    }

    public BasicType pushMessageReg(String clientId, String appId) throws QCardException, QCardParseException, IOException {
        // clientId is sent as device_token, and no uid is included, unlike pushMessageLogin and
        // pushMessageLogout.
        HttpGet request = createHttpGet(BASE_URL + PUSH_REGISTER, new BasicNameValuePair("device_token", clientId),
                new BasicNameValuePair("app_id", appId));
        BasicType type = doHttpRequest(request, new BasicTypeParser());
        return type;
    }

    public BasicType pushMessageLogin(String clientId, String appId, String uId) throws QCardException, QCardParseException, IOException {
        // The same pairs as pushMessageReg plus uid; pushMessageLogout sends an identical set to a
        // different path.
        HttpGet request = createHttpGet(BASE_URL + PUSH_LOGIN, new BasicNameValuePair("device_token", clientId),
                new BasicNameValuePair("app_id", appId), new BasicNameValuePair("uid", uId));
        BasicType type = doHttpRequest(request, new BasicTypeParser());
        return type;
    }

    public BasicType pushMessageLogout(String clientId, String appId, String uId) throws QCardException, QCardParseException, IOException {
        // The same three pairs as pushMessageLogin, and only the path differs.
        HttpGet request = createHttpGet(BASE_URL + PUSH_LOGOUT, new BasicNameValuePair("device_token", clientId),
                new BasicNameValuePair("app_id", appId), new BasicNameValuePair("uid", uId));
        BasicType type = doHttpRequest(request, new BasicTypeParser());
        return type;
    }

    //sso_verify_st
    public Result getUserIdByToken(String token) throws QCardException, QCardParseException, IOException {
        // Sends the token as serviceticket and reads a Result with ResultParser; loginByToken
        // sends the same pair to another path and gets a User back.
        HttpGet request = createHttpGet(BASE_URL + SSO_VERIFY_ST, new BasicNameValuePair("serviceticket", token));
        Result result = doHttpRequest(request, new ResultParser());
        return result;
    }

    //login_with_token
    public User loginByToken(String token) throws QCardException, QCardParseException, IOException {
        // The token goes under the name serviceticket, and UserParser builds the User, as in
        // login.
        HttpGet request = createHttpGet(BASE_URL + LOGIN_WITH_TOKEN, new BasicNameValuePair("serviceticket", token));
        User user = doHttpRequest(request, new UserParser());
        return user;
    }

    //get_ad_detail
    public Ad getAdDetailById(String aid, String cityId) throws QCardException, QCardParseException, IOException {
        // aid goes out as ad_id, and AdDetailParser is used here rather than the AdParser of the
        // list calls.
        HttpGet request = createHttpGet(BASE_URL + GET_AD_DETAIL, new BasicNameValuePair("ad_id", aid), new BasicNameValuePair("city_id", cityId));
        Ad ad = doHttpRequest(request, new AdDetailParser());
        return ad;
    }

    //get_dice
    public DicePointRule getDicePointRule() throws QCardException, QCardParseException, IOException {
        // No parameters; DicePointRuleParser builds the DicePointRule.
        HttpGet request = createHttpGet(BASE_URL + GET_DICE_POINT_RULE);
        DicePointRule rule = doHttpRequest(request, new DicePointRuleParser());
        return rule;
    }

    //get_point
    public Points getPoints() throws QCardException, QCardParseException, IOException {
        // No parameters; PointsParser builds the Points.
        HttpGet request = createHttpGet(BASE_URL + GET_POINTS);
        Points points = doHttpRequest(request, new PointsParser());
        return points;
    }

    //get_winner_list
    public Group<Winner> getWinnerList() throws QCardException, QCardParseException, IOException {
        HttpGet request = createHttpGet(BASE_URL + GET_WINNER_LIST);
        // Unpaged, with WinnerParser applied to each element.
        Group<Winner> winnerList = doHttpRequest(request, new GroupParser<Winner>(
                new WinnerParser()));
        return winnerList;
    }

    //play_dice
    public Treasure playDice(String cityId) throws QCardException, QCardParseException, IOException {
        // Returns a Treasure read by the same parser as hitTreasure, so both results are handled
        // alike; a null cityId is sent as "null".
        HttpGet request = createHttpGet(BASE_URL + PLAY_DICE, new BasicNameValuePair("city_id", cityId + ""));
        Treasure treasure = doHttpRequest(request, new TreasureParser());
        return treasure;
    }

    //get_recommend_list
    public Group<HomeItem> getRecommendList() throws QCardException, QCardParseException, IOException {
        HttpGet request = createHttpGet(BASE_URL + GET_RECOMMEND_LIST);
        // Unpaged, with HomeItemParser applied to each element.
        Group<HomeItem> recommendList = doHttpRequest(request, new GroupParser<HomeItem>(
                new HomeItemParser()));
        return recommendList;
    }

    //get_point_detail_list
    public Group<MyPoint> getMyPoints(int pageSize, int page) throws QCardException, QCardParseException, IOException {
        // Paged like getMyOrderList, with page and page_size sent as decimal text from + "", so
        // page 3 becomes "3".
        HttpGet request = createHttpGet(BASE_URL + GET_POINT_DETAIL_LIST,
                new BasicNameValuePair("page", page + ""),
                new BasicNameValuePair("page_size", pageSize + ""));
        Group<MyPoint> myPoints = doHttpRequest(request, new GroupParser<MyPoint>(new MyPointParser()));
        return myPoints;
    }

    //user_sign_in
    public AwardPoint signIn() throws QCardException, QCardParseException, IOException {
        // Sent with no parameters; AwardPointParser turns the reply into the AwardPoint.
        HttpGet request = createHttpGet(BASE_URL + USER_SIGN_IN);
        AwardPoint point = doHttpRequest(request, new AwardPointParser());
        return point;
    }
}
