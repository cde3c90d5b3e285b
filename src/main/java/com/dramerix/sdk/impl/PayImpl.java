/*
 * Runs an in-app purchase through Google Play or ONE store and reports the outcome to a
 * PayCallback. Each run gets a store key (cached through SpUtil or fetched from the server), then
 * settles purchases left pending from earlier sessions, then asks the server for an order and
 * launches the store purchase. The shared actionType field decides how far a run goes: a
 * timer-started recovery run only settles pending purchases, shows no dialog and swallows errors,
 * while a run started by pay() goes on to order, purchase and callback. The static STORE_TYPE and
 * PAY_TYPE select the store for the single instance.
 */
package com.dramerix.sdk.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import com.dramerix.sdk.bean.PayInfo;
import com.dramerix.sdk.callback.HttpCallback;
import com.dramerix.sdk.callback.PayCallback;
import com.dramerix.sdk.googlepay.GooglePayCheckListener;
import com.dramerix.sdk.googlepay.GooglePayListener;
import com.dramerix.sdk.googlepay.GooglePayTakenListener;
import com.dramerix.sdk.googlepay.util.Purchase;
import com.dramerix.sdk.googlepay.util.SkuDetails;
import com.dramerix.sdk.http.WanRequestHelper;
import com.dramerix.sdk.onestore.OneStoreCheckListener;
import com.dramerix.sdk.onestore.OneStorePayListener;
import com.dramerix.sdk.onestore.OneStoreTakenListener;
import com.dramerix.sdk.utils.JsonUtils;
import com.dramerix.sdk.utils.LogUtil;
import com.dramerix.sdk.utils.SpUtil;
import com.onestore.iap.api.PurchaseData;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PayImpl {
	
	/**
	 * Store ids accepted by setStoreType; with STORE_TYPE_DEFAULT, startPay only logs and makes no
	 * network or store call.
	 */
	public static final int STORE_TYPE_DEFAULT = 1;
	public static final int STORE_TYPE_GOOGLE = 3;
    public static final int STORE_TYPE_ONESTROE = 5;
	/**
	 * Static, so the choice is shared through the singleton and getPayType; PAY_TYPE is recomputed
	 * from it at the start of every run.
	 */
	private static int STORE_TYPE = STORE_TYPE_GOOGLE;
	private static String PAY_TYPE = PayGoogleImpl.PAY_TYPE;
	/**
	 * Built on the first getInstance call; later calls keep the Activity passed that first time.
	 */
	private static PayImpl instance;
	private Activity context;
	private PayCallback payCallback;
	private PayInfo payInfo;

	/**
	 * Read from SpUtil at each run and fetched from the server when empty; each store helper is
	 * built once with the key current at that moment.
	 */
	private String payKey;

	private ProgressDialog dialog;

	private ScheduledExecutorService checkTimer;

	private ScheduledFuture future;

	private final String ACTION_LOGIN_PAY = "login";
	private final String ACTION_GET_ORDER = "order";

	private final String ACTION_PAY = "pay";

	private final String ACTION_PAY_FINISH = "pay_finish";

	/**
	 * Flow phase: "login" is a silent recovery run, "order" is a user purchase waiting for its
	 * order, "pay" is a Google purchase in progress, and "pay_finish" means the last user flow
	 * ended.
	 */
	private String actionType = ACTION_LOGIN_PAY;

	private PayGoogleImpl googlePayImpl;
	private PayOneStoreImpl oneStorePayImpl;

	public void cancelTimerTask(){
		if(future!=null){
			LogUtil.i("stop timeTask!");
			// Passing true interrupts a running check; the executor itself stays alive for a later
			// restart.
			future.cancel(true);
		}
	}
	
	
	public void startTimerTask(){
		// Schedules only while no user purchase is underway and a real store is selected, so
		// recovery checks never start in the middle of a pay() flow.
		if((actionType.equals(ACTION_LOGIN_PAY) || actionType.equals(ACTION_PAY_FINISH))
				&& (STORE_TYPE == STORE_TYPE_ONESTROE || STORE_TYPE == STORE_TYPE_GOOGLE)){
			LogUtil.i("open timeTask!");
			if(checkTimer == null){
				checkTimer = new ScheduledThreadPoolExecutor(1);
			}
			// The initial delay of 0 runs one check at once, then each next run starts 180 seconds
			// after the previous one returns; runs happen on the executor thread, not the UI
			// thread.
			future = checkTimer.scheduleWithFixedDelay(new Runnable() {
				
				@Override
				public void run() {
					LogUtil.i("timeTask begin!");
					loginCheckAndPay();					
				}
			}, 0, 180, TimeUnit.SECONDS);
		}
	}
	
	public void destroyTimerTask(){
		cancelTimerTask();
		if(checkTimer != null){
			// After shutdown the field is cleared so that startTimerTask builds a new executor.
			checkTimer.shutdownNow();
			checkTimer = null;
		}
	}
	
	public static String getPayType(){
		return PAY_TYPE;
	}
	
	public void setStoreType(int type){
		PayImpl.STORE_TYPE = type;
	}

	private PayImpl(Activity context){
		this.context = context;
	}

	public static PayImpl getInstance(Activity context){
		if(instance == null){
			instance = new PayImpl(context);
		}
		return instance;
	}

	/**
	 * Setting "order" makes startPay show the progress dialog and lets getOrder go on to request a
	 * server order.
	 */
	public void pay(PayInfo payInfo, PayCallback callback) {
		this.payCallback = callback;
		this.payInfo = payInfo;
		actionType = ACTION_GET_ORDER;
		startPay();
	}
	
	private void loginCheckAndPay(){
		// "login" mode settles pending purchases only: getOrder stops early and payError does not
		// reach payCallback.
		actionType = ACTION_LOGIN_PAY;
		startPay();
	}
	
	private void startPay(){
		LogUtil.i("start paying...");
		if ((STORE_TYPE == STORE_TYPE_DEFAULT)) {
			LogUtil.i("off line pay");
		}else{
			// Any type other than ONE store, including unknown ids, falls back to Google.
			PAY_TYPE = PayGoogleImpl.PAY_TYPE;
			if(STORE_TYPE == STORE_TYPE_ONESTROE){
				PAY_TYPE = PayOneStoreImpl.PAY_TYPE;
			}

			LogUtil.i("current type: " +PAY_TYPE);
			// Recovery runs stay invisible to the user.
			if(!actionType.equals(ACTION_LOGIN_PAY)){
				dialogShow();
			}
			payKey = SpUtil.getPayKey();
			if (TextUtils.isEmpty(payKey)) {
				LogUtil.e("pay key is null.");
				getPayKey();
			}else{
				LogUtil.e("pay key is not null.");
				checkPayInfo();
			}
		}
	}

	private void getPayKey() {
		LogUtil.i("getting pay key...");
		WanRequestHelper.getPayKey(context, PAY_TYPE, new HttpCallback() {
			@Override
			public void onHttpSuccess(String data) {
				// The response field holding the key depends on the store.
				String keyString = "google_pay_key";
				if(PAY_TYPE.equals(PayOneStoreImpl.PAY_TYPE)){
					keyString = "one_store_key";
				}
				String key = JsonUtils.getStringValue(data, keyString);
				if(TextUtils.isEmpty(key)){
					payError("sever return pay key is null!!");
				}else{
					SpUtil.setPayKey(key);
					payKey = key;
					LogUtil.i("get pay key success");
					checkPayInfo();
				}
			}

			@Override
			public void onHttpError(String msg) {
				payError("get pay key error:" + msg);
			}

		});
	}

	/**
	 * Leftover purchases are settled before a new order; every branch, success or error, ends in
	 * getOrder, so a failed check never blocks a new purchase.
	 */
	private void checkPayInfo(){
		if(PAY_TYPE.equals(PayOneStoreImpl.PAY_TYPE)){
			if(oneStorePayImpl == null){
				oneStorePayImpl = new PayOneStoreImpl(context, payKey);
			}
			oneStorePayImpl.checkingAndTake(new OneStoreCheckListener() {
				
				@Override
				public void onSuccess(List<PurchaseData> purchaseDataList) {
					// Pending ONE store purchases are sent for server verification before the flow
					// continues.
					oneStorePayImpl.purchaseSeverCheck(purchaseDataList, new OneStoreTakenListener() {
						
						@Override
						public void onSuccess() {
							getOrder();
						}
						
						@Override
						public void onError(String msg) {
							getOrder();
						}
					});
				}
				
				@Override
				public void onError(String msg) {
					getOrder();
				}
			});
		}else{
			if(googlePayImpl == null){
				googlePayImpl = new PayGoogleImpl(context, payKey);
			}
			googlePayImpl.connectAndCheck(new GooglePayCheckListener(){

				@Override
				public void checkSuccess(List<Purchase> payList, List<SkuDetails> skuDetails) {
					googlePayImpl.purchaesTaking(payList, skuDetails, new GooglePayTakenListener() {
						
						@Override
						public void onSuccess() {
							getOrder();
						}
						
						@Override
						public void onError(String msg) {
							getOrder();
						}
					});
					
				}

				@Override
				public void checkError(String msg) {
					getOrder();						
				}
				
			});
		}
	}

	private void getOrder() {
		// In "login" mode the run ends here, once recovery has completed.
		if(!actionType.equals(ACTION_LOGIN_PAY)){
			LogUtil.i("getting order...");
			WanRequestHelper.getOrder(this.context, payInfo, new HttpCallback() {
				@Override public void onHttpSuccess(String data) {
					String isSwitch = JsonUtils.getStringValue(data, "cut");
					String orderId = JsonUtils.getStringValue(data, "order_id");
					String payUrl = JsonUtils.getStringValue(data, "pay_url");
					String productId = JsonUtils.getStringValue(data,"product_id");
					LogUtil.i("getting order success.");
					LogUtil.i("orderId :" + orderId);
					LogUtil.i("productId :" + productId);
					dialogDismiss();
					// When the server sets "cut" to "1" and supplies a pay_url, the code only
					// logs: no store purchase starts, and the callback is not called.
					if ("1".equals(isSwitch) && !TextUtils.isEmpty(payUrl)) {
						LogUtil.i("use url..");
					}else{
						if(PAY_TYPE.equals(PayOneStoreImpl.PAY_TYPE)){
							oneStorePay(orderId, productId);
						}else{
							googlePay(orderId, productId);
						}
					}
				}

				@Override
				public void onHttpError(String msg) {
					LogUtil.i("getting order onHttpError :" +msg);
					payError(msg);
				}

			});
		}
		
	}
	
	private void googlePay(String orderId, String productId) {
		// Marks a Google purchase as in progress until paySuccess or payError sets "pay_finish".
		actionType = ACTION_PAY ;
		googlePayImpl.googlePay(orderId, productId, new GooglePayListener() {
			@Override public void onSuccess(Purchase info) {
				// 消耗订单
				dialogShow();
				// After the purchase returns, purchases are queried again so purchaesTaking
				// settles the one just bought before success is reported.
				googlePayImpl.connectAndCheck(new GooglePayCheckListener() {

					@Override
					public void checkSuccess(List<Purchase> payList, List<SkuDetails> skuDetails) {
						googlePayImpl.purchaesTaking(payList, skuDetails, new GooglePayTakenListener() {
							
							@Override
							public void onSuccess() {
								// Closes the dialog directly; paySuccess then calls dialogDismiss,
								// whose isShowing check makes the second close a no-op.
								dialog.dismiss();
								paySuccess();
								
							}
							
							@Override
							public void onError(String msg) {
								payError(msg);
							}
						});
					}

					@Override
					public void checkError(String msg) {
						payError(msg);
					}
				});
			}

			@Override
			public void onError(String msg) {
				payError(msg);
			}
		});
	}
	
	private void oneStorePay(String orderId, String productId){
		// A ONE store purchase counts as successful only after purchaseSeverCheck accepts the
		// returned purchase data.
		oneStorePayImpl.buy(this.context, orderId, productId, payInfo.getProductName(), new OneStorePayListener() {
			
			@Override
			public void onSuccess(List<PurchaseData> purchaseData) {
				oneStorePayImpl.purchaseSeverCheck(purchaseData, new OneStoreTakenListener() {
					
					@Override
					public void onSuccess() {
						paySuccess();
					}
					
					@Override
					public void onError(String msg) {
						payError(msg);
					}
				});
			}
			
			@Override
			public void onError(String msg) {
				payError(msg);
			}
		});
	}
	
	private void dialogShow(){
		// Skipped once the Activity is destroyed; the dialog is built lazily on the UI thread and
		// cannot be cancelled, so the user cannot leave it mid-flow.
		if (!context.isDestroyed()) {
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(dialog == null){
						dialog = new ProgressDialog(context,android.app.AlertDialog.THEME_HOLO_LIGHT);
					    dialog.setCanceledOnTouchOutside(false);
					    dialog.setCancelable(false);
					}
					if(!dialog.isShowing()){
						dialog.show();
					}
				}
			});
		}
	}
	
	private void dialogDismiss(){
		// The isShowing check runs on the calling thread; the dismissal itself is posted to the UI
		// thread, and clearing the field makes the next dialogShow build a fresh dialog.
		if(dialog != null && dialog.isShowing()){
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dialog.dismiss();
					dialog= null;
				}
			});
		}
	}

	public void paySuccess() {
		// "pay_finish" lets startTimerTask schedule recovery runs again.
		actionType = ACTION_PAY_FINISH;
		dialogDismiss();
		if (payCallback != null) {
			payCallback.onSuccess();
		}
	}

	public void payError(String msg) {
		LogUtil.e(msg);
		// During recovery runs errors are only logged; otherwise the flow ends and the message
		// goes to the callback.
		if(!actionType.equals(ACTION_LOGIN_PAY)){
			actionType = ACTION_PAY_FINISH;
			dialogDismiss();
			if (payCallback != null) {
				payCallback.onError(msg);
			}
		}
	}

}
