/*
 * Retrofit declarations of the app's HTTP calls, each returning an RxJava 1 Observable of a
 * BaseResponse envelope. The three GET calls send their arguments as query parameters, and the
 * POST sends a map built by the caller as form fields. Payment data stays an untyped Gson map, and
 * the login response is a raw BaseResponse.
 */
package net.sourceforge.UI.api;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

import net.sourceforge.UI.bean.BaseResponse;
import net.sourceforge.UI.bean.RootImgBean;
import net.sourceforge.UI.bean.UpdateBean;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths have no leading slash, so they resolve against the client's base URL.
 */
public interface AppApi {

    /**
     * 获取启动屏
     */
    @GET("api/appConfig/getStartupScreen")
    rx.Observable<BaseResponse<RootImgBean>> getStartupScreen(
            @Query("screenW") int width, @Query("screenH") int height
    );

    /**
     * 检查更新
     */
    @GET("api/appConfig/getUpdateConfig")
    rx.Observable<BaseResponse<UpdateBean>> getUpdateConfig(
            @Query("version") String version
    );

    /**
     * 获取支付信息
     */
    @GET("api/pay/payment")
    rx.Observable<BaseResponse<LinkedTreeMap>> getPayment(
            @Query("orderNum") String orderId, @Query("setmealId") String setMealId, @Query("appPayType") String type
    );

    /**
     * 微信登录
     */
    @FormUrlEncoded
    @POST("api/weiXinAuth/appLogin")
    rx.Observable<BaseResponse> weixinLogin(
            @FieldMap Map<String, String> params
    );
}
