/*
 * Application subclass kept as a process-wide store of flags, counters, maps and code lists that
 * screens set and read to pass state between each other. onCreate, which Android runs before any
 * activity of the process, resets every field to a starting value; the rest are plain getters and
 * setters with no checks. Values live only in memory, so they are lost when the process ends and
 * reset on the next start. Getters and setters hand over the same collection objects without
 * copying, so changes made through a returned list or map are seen by every screen.
 */
package com.example.chunjiafu.custom;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApplication extends Application {

	/**
	 * Boolean wrappers rather than boolean: onCreate sets them to false, but a setter given null
	 * stores null, and unboxing that at a caller throws NullPointerException.
	 */
	private Boolean isEvalCenter;// 标志是否为评论中心

	private Boolean isOrderFresh;//标志订单是否刷新

	/**
	 * onCreate starts this at 2 and is_commented at 3, not at 0.
	 */
	private int isEvalFromSearch; // 标志是否从搜索点击评论

	private int is_commented; // 接收是否已经评论

	private int isEvalFromDetails; // 标志是否为订单详情页点击评论

	/**
	 * Starts at -1 after onCreate, as does resultCode.
	 */
	private int aid; // 接收aid

	private int resultCode; // 统一接收返回键值

	private Boolean isHandleAid; // 标志是否处理完了aid

	/**
	 * Kept as a String, and starts as the text "-1", not a number.
	 */
	private String cartGoodsNums; // 购物车界面的商品总量

	private Boolean isCartRefresh; // 标志是否刷新

	private Boolean isOrderSearchReFresh; // 是否刷新

	private Boolean isOrderDetailRefresh;//是否刷新

	private Boolean isMyOrderRefresh;//是否刷新

	private Boolean isFromGoodDetail;//是否从商品详情进入

	//是否为评价界面从搜索界面
	private Boolean isOrderEval;

	//是否为售后界面从搜索界面
	private Boolean isSaleFromOrderSearch;

	/**
	 * These field initializers run when the object is built, before onCreate, which then replaces
	 * each of these empty collections with null; until a screen stores one, the getters return
	 * null.
	 */
	private Map<String, Object> commented_list = new HashMap<>();

	private Map<String, Object> commented_list1 = new HashMap<>();

	private Map<String, Object> commented_list2 = new HashMap<>();

	private Map<String, Object> search_commented_list = new HashMap<>();

	private List<Map<String, Object>> cityList = new ArrayList<>();

	private List<Integer> sku_ids = new ArrayList<>();
	private List<Integer> del_order_codes = new ArrayList<>();

	private List<Integer> eval_order_codes = new ArrayList<>();

	private List<Integer> sale_order_codes = new ArrayList<>();

	private List<Integer> com_order_codes = new ArrayList<>();
	private List<Map<String, Object>> areaList = new ArrayList<>();

	/**
	 * Every setter here is independent, so the order of these calls does not matter.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		setEvalCenter(false);
		setOrderFresh(false);
		// Discards the empty HashMap created by the field initializer.
		setCommented_list(null);
		setCommented_list1(null);
		setOrderEval(false);//是否为评价界面从搜索界面
		setCommented_list2(null);
		setIsEvalFromSearch(2);
		setIs_commented(3);
		setIsEvalFromDetails(2);
		setSearch_commented_list(null);
		setCityList(null);
		setAreaList(null);
		setAid(-1);
		setHandleAid(false);
		setCartGoodsNums("-1");
		setCartRefresh(false);
		setSku_ids(null);
		setDel_order_codes(null);
		setCom_order_codes(null);
		setEval_order_codes(null);
		setOrderSearchReFresh(false);
		setResultCode(-1);
		setOrderDetailRefresh(false);
		setSale_order_codes(null);
		setMyOrderRefresh(false);
		setSaleFromOrderSearch(false);
		setFromGoodDetail(false);
	}

	public void setEvalCenter(Boolean isEvalCenter) {
		this.isEvalCenter = isEvalCenter;
	}



	public Boolean getEvalCenter() {
		return isEvalCenter;
	}

	public void setOrderFresh(Boolean isOrderFresh) {
		this.isOrderFresh = isOrderFresh;
	}

	public Boolean getOrderFresh() {
		return isOrderFresh;
	}

	public void setCommented_list(Map<String, Object> commented_list) {
		// Stores the caller's map itself, so later changes by the caller show up here.
		this.commented_list = commented_list;
	}

	public Map<String, Object> getCommented_list() {
		// Returns the stored map itself, which may be null.
		return commented_list;
	}

	public void setCommented_list1(Map<String, Object> commented_list1) {
		this.commented_list1 = commented_list1;
	}

	public Map<String, Object> getCommented_list1() {
		return commented_list1;
	}

	public void setOrderEval(Boolean isOrderEval) {
		this.isOrderEval = isOrderEval;
	}

	public Boolean getOrderEval() {
		return isOrderEval;
	}

	public void setCommented_list2(Map<String, Object> commented_list2) {
		this.commented_list2 = commented_list2;
	}

	public Map<String, Object> getCommented_list2() {
		return commented_list2;
	}

	public void setIsEvalFromSearch(int isEvalFromSearch) {
		this.isEvalFromSearch = isEvalFromSearch;
	}

	public int getIsEvalFromSearch() {
		return isEvalFromSearch;
	}

	public void setIs_commented(int is_commented) {
		this.is_commented = is_commented;
	}

	public int getIs_commented() {
		return is_commented;
	}

	public void setIsEvalFromDetails(int isEvalFromDetails) {
		this.isEvalFromDetails = isEvalFromDetails;
	}

	public int getIsEvalFromDetails() {
		return isEvalFromDetails;
	}

	public void setSearch_commented_list(
			Map<String, Object> search_commented_list) {
		this.search_commented_list = search_commented_list;
	}

	public Map<String, Object> getSearch_commented_list() {
		return search_commented_list;
	}

	public void setCityList(List<Map<String, Object>> cityList) {
		// Same sharing rule as the maps: the list object is stored, not copied.
		this.cityList = cityList;
	}

	public List<Map<String, Object>> getCityList() {
		return cityList;
	}

	public List<Map<String, Object>> getAreaList() {
		return areaList;
	}

	public void setAreaList(List<Map<String, Object>> areaList) {
		this.areaList = areaList;
	}

	public void setAid(int aid) {
		// No range check, so any int is accepted.
		this.aid = aid;
	}

	public int getAid() {
		return aid;
	}

	public void setHandleAid(Boolean isHandleAid) {
		this.isHandleAid = isHandleAid;
	}

	public Boolean getHandleAid() {
		return isHandleAid;
	}

	public void setCartGoodsNums(String cartGoodsNums) {
		this.cartGoodsNums = cartGoodsNums;
	}

	public String getCartGoodsNums() {
		return cartGoodsNums;
	}

	public void setCartRefresh(Boolean isCartRefresh) {
		this.isCartRefresh = isCartRefresh;
	}

	public Boolean getCartRefresh() {
		return isCartRefresh;
	}

	public void setSku_ids(List<Integer> sku_ids) {
		// getSku_ids returns null until a list is stored here.
		this.sku_ids = sku_ids;
	}

	public List<Integer> getSku_ids() {
		return sku_ids;
	}

	public void setDel_order_codes(List<Integer> del_order_codes) {
		this.del_order_codes = del_order_codes;
	}

	public List<Integer> getDel_order_codes() {
		return del_order_codes;
	}

	public void setCom_order_codes(List<Integer> com_order_codes) {
		this.com_order_codes = com_order_codes;
	}

	public List<Integer> getCom_order_codes() {
		return com_order_codes;
	}

	public void setEval_order_codes(List<Integer> eval_order_codes) {
		this.eval_order_codes = eval_order_codes;
	}

	public List<Integer> getEval_order_codes() {
		return eval_order_codes;
	}

	public void setOrderSearchReFresh(Boolean isOrderSearchReFresh) {
		this.isOrderSearchReFresh = isOrderSearchReFresh;
	}

	public Boolean getOrderSearchReFresh() {
		return isOrderSearchReFresh;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		// Shared by all screens; onCreate leaves it at -1.
		this.resultCode = resultCode;
	}

	public Boolean getOrderDetailRefresh() {
		return isOrderDetailRefresh;
	}

	public void setOrderDetailRefresh(Boolean orderDetailRefresh) {
		isOrderDetailRefresh = orderDetailRefresh;
	}

	public List<Integer> getSale_order_codes() {
		return sale_order_codes;
	}

	public void setSale_order_codes(List<Integer> sale_order_codes) {
		this.sale_order_codes = sale_order_codes;
	}

	public Boolean getMyOrderRefresh() {
		return isMyOrderRefresh;
	}

	public void setMyOrderRefresh(Boolean myOrderRefresh) {
		isMyOrderRefresh = myOrderRefresh;
	}

	public Boolean getSaleFromOrderSearch() {
		return isSaleFromOrderSearch;
	}

	public void setSaleFromOrderSearch(Boolean saleFromOrderSearch) {
		isSaleFromOrderSearch = saleFromOrderSearch;
	}

	public Boolean getFromGoodDetail() {
		return isFromGoodDetail;
	}

	public void setFromGoodDetail(Boolean fromGoodDetail) {
		// Null is accepted and stored like any other value.
		isFromGoodDetail = fromGoodDetail;
	}
}
