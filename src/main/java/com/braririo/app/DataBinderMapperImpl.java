/*
 * Maps layout resources to their data binding classes for the androidx data binding runtime. A
 * layout resource id is first turned into a small index from 1 to 41 through
 * INTERNAL_LAYOUT_ID_LOOKUP, and a switch on that index builds the matching binding once the root
 * view's tag equals the expected "layout/<name>_0" string. getLayoutId goes the other way, from
 * that tag string back to the resource id, through InnerLayoutIdLookup. convertBrIdToString
 * answers BR ids from InnerBrLookup, and collectDependencies hands over the base adapters mapper.
 * Every table is static and is filled once in a static initializer; no shown code changes a table
 * after that.
 */
package com.braririo.app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.braririo.app.databinding.ActivityAboutBindingImpl;
import com.braririo.app.databinding.ActivityAccountDeletionBindingImpl;
import com.braririo.app.databinding.ActivityAfterSaleBindingImpl;
import com.braririo.app.databinding.ActivityBuyerOrderBindingImpl;
import com.braririo.app.databinding.ActivityBuyerOrderDetailBindingImpl;
import com.braririo.app.databinding.ActivityCollectionBindingImpl;
import com.braririo.app.databinding.ActivityContactBindingImpl;
import com.braririo.app.databinding.ActivityForgotBindingImpl;
import com.braririo.app.databinding.ActivityGoodsDetailBindingImpl;
import com.braririo.app.databinding.ActivityGoodsListBindingImpl;
import com.braririo.app.databinding.ActivityHelpCenterBindingImpl;
import com.braririo.app.databinding.ActivityHelpFaqBindingImpl;
import com.braririo.app.databinding.ActivityLegalBindingImpl;
import com.braririo.app.databinding.ActivityLoginBindingImpl;
import com.braririo.app.databinding.ActivityMainBindingImpl;
import com.braririo.app.databinding.ActivityOrderConfirmBindingImpl;
import com.braririo.app.databinding.ActivityOrderQueryBindingImpl;
import com.braririo.app.databinding.ActivityPasswordBindingImpl;
import com.braririo.app.databinding.ActivityRecoveryEmailBindingImpl;
import com.braririo.app.databinding.ActivitySearchBindingImpl;
import com.braririo.app.databinding.ActivitySupportBindingImpl;
import com.braririo.app.databinding.ActivityVisitStatsBindingImpl;
import com.braririo.app.databinding.ActivityYesterdayDealBindingImpl;
import com.braririo.app.databinding.FragmentBuyBindingImpl;
import com.braririo.app.databinding.FragmentHomeBindingImpl;
import com.braririo.app.databinding.FragmentMeBindingImpl;
import com.braririo.app.databinding.FragmentMsgBindingImpl;
import com.braririo.app.databinding.ItemAfterSaleBindingImpl;
import com.braririo.app.databinding.ItemBuyerOrderBindingImpl;
import com.braririo.app.databinding.ItemCollectionBindingImpl;
import com.braririo.app.databinding.ItemGamePickerBindingImpl;
import com.braririo.app.databinding.ItemGoodsBigBindingImpl;
import com.braririo.app.databinding.ItemGoodsBindingImpl;
import com.braririo.app.databinding.ItemHelpFaqBindingImpl;
import com.braririo.app.databinding.ItemHelpTagBindingImpl;
import com.braririo.app.databinding.ItemHomeActivityBindingImpl;
import com.braririo.app.databinding.ItemMsgBindingImpl;
import com.braririo.app.databinding.ItemMsgNoticeBindingImpl;
import com.braririo.app.databinding.ItemSearchResultBindingImpl;
import com.braririo.app.databinding.ItemYesterdayDealBindingImpl;
import com.braririo.app.databinding.ViewFloatTipBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no instance state, so any number of instances behave the same. The forty-one layouts here
 * appear in four places that must agree: a LAYOUT_ constant, a put into INTERNAL_LAYOUT_ID_LOOKUP,
 * a switch case in getDataBinder and a tag entry in InnerLayoutIdLookup.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The indices start at 1, not 0, because SparseIntArray.get returns 0 for a missing key;
   * getDataBinder treats 0 as "not a layout of this module", so no real layout may use 0.
   */
  private static final int LAYOUT_ACTIVITYABOUT = 1;

  private static final int LAYOUT_ACTIVITYACCOUNTDELETION = 2;

  private static final int LAYOUT_ACTIVITYAFTERSALE = 3;

  private static final int LAYOUT_ACTIVITYBUYERORDER = 4;

  private static final int LAYOUT_ACTIVITYBUYERORDERDETAIL = 5;

  private static final int LAYOUT_ACTIVITYCOLLECTION = 6;

  private static final int LAYOUT_ACTIVITYCONTACT = 7;

  private static final int LAYOUT_ACTIVITYFORGOT = 8;

  private static final int LAYOUT_ACTIVITYGOODSDETAIL = 9;

  private static final int LAYOUT_ACTIVITYGOODSLIST = 10;

  private static final int LAYOUT_ACTIVITYHELPCENTER = 11;

  private static final int LAYOUT_ACTIVITYHELPFAQ = 12;

  private static final int LAYOUT_ACTIVITYLEGAL = 13;

  private static final int LAYOUT_ACTIVITYLOGIN = 14;

  private static final int LAYOUT_ACTIVITYMAIN = 15;

  private static final int LAYOUT_ACTIVITYORDERCONFIRM = 16;

  private static final int LAYOUT_ACTIVITYORDERQUERY = 17;

  private static final int LAYOUT_ACTIVITYPASSWORD = 18;

  private static final int LAYOUT_ACTIVITYRECOVERYEMAIL = 19;

  private static final int LAYOUT_ACTIVITYSEARCH = 20;

  private static final int LAYOUT_ACTIVITYSUPPORT = 21;

  private static final int LAYOUT_ACTIVITYVISITSTATS = 22;

  private static final int LAYOUT_ACTIVITYYESTERDAYDEAL = 23;

  private static final int LAYOUT_FRAGMENTBUY = 24;

  private static final int LAYOUT_FRAGMENTHOME = 25;

  private static final int LAYOUT_FRAGMENTME = 26;

  private static final int LAYOUT_FRAGMENTMSG = 27;

  private static final int LAYOUT_ITEMAFTERSALE = 28;

  private static final int LAYOUT_ITEMBUYERORDER = 29;

  private static final int LAYOUT_ITEMCOLLECTION = 30;

  private static final int LAYOUT_ITEMGAMEPICKER = 31;

  private static final int LAYOUT_ITEMGOODS = 32;

  private static final int LAYOUT_ITEMGOODSBIG = 33;

  private static final int LAYOUT_ITEMHELPFAQ = 34;

  private static final int LAYOUT_ITEMHELPTAG = 35;

  private static final int LAYOUT_ITEMHOMEACTIVITY = 36;

  private static final int LAYOUT_ITEMMSG = 37;

  private static final int LAYOUT_ITEMMSGNOTICE = 38;

  private static final int LAYOUT_ITEMSEARCHRESULT = 39;

  private static final int LAYOUT_ITEMYESTERDAYDEAL = 40;

  /**
   * The highest index, 41, equals the number of layouts and so matches the initial capacities
   * given to INTERNAL_LAYOUT_ID_LOOKUP and InnerLayoutIdLookup.sKeys.
   */
  private static final int LAYOUT_VIEWFLOATTIP = 41;

  /**
   * Keyed by R.layout resource id, which is a large arbitrary int, with the dense LAYOUT_ index as
   * its value; the dense value lets getDataBinder switch on small constants instead of resource
   * ids.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(41);

  static {
    // Each put pairs one resource id with its index. A layout that is left out here makes
    // getDataBinder return null for it even if a case exists below.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_about, LAYOUT_ACTIVITYABOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_account_deletion, LAYOUT_ACTIVITYACCOUNTDELETION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_after_sale, LAYOUT_ACTIVITYAFTERSALE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_buyer_order, LAYOUT_ACTIVITYBUYERORDER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_buyer_order_detail, LAYOUT_ACTIVITYBUYERORDERDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_collection, LAYOUT_ACTIVITYCOLLECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_contact, LAYOUT_ACTIVITYCONTACT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_forgot, LAYOUT_ACTIVITYFORGOT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_goods_detail, LAYOUT_ACTIVITYGOODSDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_goods_list, LAYOUT_ACTIVITYGOODSLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_help_center, LAYOUT_ACTIVITYHELPCENTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_help_faq, LAYOUT_ACTIVITYHELPFAQ);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_legal, LAYOUT_ACTIVITYLEGAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_login, LAYOUT_ACTIVITYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_order_confirm, LAYOUT_ACTIVITYORDERCONFIRM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_order_query, LAYOUT_ACTIVITYORDERQUERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_password, LAYOUT_ACTIVITYPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_recovery_email, LAYOUT_ACTIVITYRECOVERYEMAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_search, LAYOUT_ACTIVITYSEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_support, LAYOUT_ACTIVITYSUPPORT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_visit_stats, LAYOUT_ACTIVITYVISITSTATS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_yesterday_deal, LAYOUT_ACTIVITYYESTERDAYDEAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_buy, LAYOUT_FRAGMENTBUY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_home, LAYOUT_FRAGMENTHOME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_me, LAYOUT_FRAGMENTME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_msg, LAYOUT_FRAGMENTMSG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_after_sale, LAYOUT_ITEMAFTERSALE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_buyer_order, LAYOUT_ITEMBUYERORDER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_collection, LAYOUT_ITEMCOLLECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_game_picker, LAYOUT_ITEMGAMEPICKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_goods, LAYOUT_ITEMGOODS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_goods_big, LAYOUT_ITEMGOODSBIG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_help_faq, LAYOUT_ITEMHELPFAQ);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_help_tag, LAYOUT_ITEMHELPTAG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_home_activity, LAYOUT_ITEMHOMEACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_msg, LAYOUT_ITEMMSG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_msg_notice, LAYOUT_ITEMMSGNOTICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_result, LAYOUT_ITEMSEARCHRESULT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_yesterday_deal, LAYOUT_ITEMYESTERDAYDEAL);
    // With all 41 entries in place the array holds exactly its initial capacity.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_float_tip, LAYOUT_VIEWFLOATTIP);
  }

  /**
   * Builds the binding for one root view: the resource id picks an index, the view's tag must be
   * the string that belongs to that layout, and the matching BindingImpl is constructed with the
   * given component and view. It returns null only for resource ids that are not in
   * INTERNAL_LAYOUT_ID_LOOKUP. For a known layout it either returns a binding or throws.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For a layout from another module the lookup falls back to 0. For example, an unknown id
    // gives 0, the test below fails and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only a positive index means the layout belongs here, which is why index 0 is never assigned.
    if(localizedLayoutId > 0) {
      // The tag is read only after the layout is known to belong here, so views from other layouts
      // are never inspected.
      final Object tag = view.getTag();
      // A known layout without a tag fails loudly with a RuntimeException instead of returning
      // null, since null would mean "unknown layout".
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every index from 1 to 41 has a case and each case either returns or throws. Because there
      // is no default, a positive index never falls through to the final return.
      switch(localizedLayoutId) {
        // Trace: for R.layout.activity_about the lookup gives 1, this case runs, and a tag of
        // "layout/activity_about_0" yields ActivityAboutBindingImpl.
        case  LAYOUT_ACTIVITYABOUT: {
          // The string literal sits on the left of equals, so a tag that is not a String simply
          // fails to match. The "_0" suffix must match the tag stored in InnerLayoutIdLookup
          // exactly.
          if ("layout/activity_about_0".equals(tag)) {
            return new ActivityAboutBindingImpl(component, view);
          }
          // A tag of the wrong value is an error, not a fallback. The message includes the
          // received tag so the mismatching layout can be found.
          throw new IllegalArgumentException("The tag for activity_about is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYACCOUNTDELETION: {
          if ("layout/activity_account_deletion_0".equals(tag)) {
            return new ActivityAccountDeletionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_account_deletion is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYAFTERSALE: {
          if ("layout/activity_after_sale_0".equals(tag)) {
            return new ActivityAfterSaleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_after_sale is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBUYERORDER: {
          if ("layout/activity_buyer_order_0".equals(tag)) {
            return new ActivityBuyerOrderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_buyer_order is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBUYERORDERDETAIL: {
          if ("layout/activity_buyer_order_detail_0".equals(tag)) {
            return new ActivityBuyerOrderDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_buyer_order_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCOLLECTION: {
          if ("layout/activity_collection_0".equals(tag)) {
            return new ActivityCollectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_collection is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCONTACT: {
          if ("layout/activity_contact_0".equals(tag)) {
            return new ActivityContactBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_contact is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFORGOT: {
          if ("layout/activity_forgot_0".equals(tag)) {
            return new ActivityForgotBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_forgot is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYGOODSDETAIL: {
          if ("layout/activity_goods_detail_0".equals(tag)) {
            return new ActivityGoodsDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_goods_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYGOODSLIST: {
          if ("layout/activity_goods_list_0".equals(tag)) {
            return new ActivityGoodsListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_goods_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYHELPCENTER: {
          if ("layout/activity_help_center_0".equals(tag)) {
            return new ActivityHelpCenterBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_help_center is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYHELPFAQ: {
          if ("layout/activity_help_faq_0".equals(tag)) {
            return new ActivityHelpFaqBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_help_faq is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLEGAL: {
          if ("layout/activity_legal_0".equals(tag)) {
            return new ActivityLegalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_legal is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLOGIN: {
          if ("layout/activity_login_0".equals(tag)) {
            return new ActivityLoginBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
        }
        // Follows the same pattern as every other case: an exact tag match builds the binding, and
        // anything else throws IllegalArgumentException.
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYORDERCONFIRM: {
          if ("layout/activity_order_confirm_0".equals(tag)) {
            return new ActivityOrderConfirmBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_order_confirm is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYORDERQUERY: {
          if ("layout/activity_order_query_0".equals(tag)) {
            return new ActivityOrderQueryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_order_query is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPASSWORD: {
          if ("layout/activity_password_0".equals(tag)) {
            return new ActivityPasswordBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_password is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYRECOVERYEMAIL: {
          if ("layout/activity_recovery_email_0".equals(tag)) {
            return new ActivityRecoveryEmailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_recovery_email is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSEARCH: {
          if ("layout/activity_search_0".equals(tag)) {
            return new ActivitySearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_search is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSUPPORT: {
          if ("layout/activity_support_0".equals(tag)) {
            return new ActivitySupportBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_support is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVISITSTATS: {
          if ("layout/activity_visit_stats_0".equals(tag)) {
            return new ActivityVisitStatsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_visit_stats is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYYESTERDAYDEAL: {
          if ("layout/activity_yesterday_deal_0".equals(tag)) {
            return new ActivityYesterdayDealBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_yesterday_deal is invalid. Received: " + tag);
        }
        // The fragment layouts use indices 24 to 27 and are checked in exactly the same way as the
        // activity layouts; nothing here depends on how the view was inflated.
        case  LAYOUT_FRAGMENTBUY: {
          if ("layout/fragment_buy_0".equals(tag)) {
            return new FragmentBuyBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_buy is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHOME: {
          if ("layout/fragment_home_0".equals(tag)) {
            return new FragmentHomeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTME: {
          if ("layout/fragment_me_0".equals(tag)) {
            return new FragmentMeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_me is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMSG: {
          if ("layout/fragment_msg_0".equals(tag)) {
            return new FragmentMsgBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_msg is invalid. Received: " + tag);
        }
        // Item layouts, indices 28 to 40, start here. A list adapter calling this method gets a
        // new binding object for each view it passes.
        case  LAYOUT_ITEMAFTERSALE: {
          if ("layout/item_after_sale_0".equals(tag)) {
            return new ItemAfterSaleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_after_sale is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMBUYERORDER: {
          if ("layout/item_buyer_order_0".equals(tag)) {
            return new ItemBuyerOrderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_buyer_order is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCOLLECTION: {
          if ("layout/item_collection_0".equals(tag)) {
            return new ItemCollectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_collection is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMGAMEPICKER: {
          if ("layout/item_game_picker_0".equals(tag)) {
            return new ItemGamePickerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_game_picker is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMGOODS: {
          if ("layout/item_goods_0".equals(tag)) {
            return new ItemGoodsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_goods is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMGOODSBIG: {
          if ("layout/item_goods_big_0".equals(tag)) {
            return new ItemGoodsBigBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_goods_big is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHELPFAQ: {
          if ("layout/item_help_faq_0".equals(tag)) {
            return new ItemHelpFaqBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_help_faq is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHELPTAG: {
          if ("layout/item_help_tag_0".equals(tag)) {
            return new ItemHelpTagBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_help_tag is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMHOMEACTIVITY: {
          if ("layout/item_home_activity_0".equals(tag)) {
            return new ItemHomeActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_home_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMSG: {
          if ("layout/item_msg_0".equals(tag)) {
            return new ItemMsgBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_msg is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMSGNOTICE: {
          if ("layout/item_msg_notice_0".equals(tag)) {
            return new ItemMsgNoticeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_msg_notice is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSEARCHRESULT: {
          if ("layout/item_search_result_0".equals(tag)) {
            return new ItemSearchResultBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_search_result is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMYESTERDAYDEAL: {
          if ("layout/item_yesterday_deal_0".equals(tag)) {
            return new ItemYesterdayDealBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_yesterday_deal is invalid. Received: " + tag);
        }
        // Last index, 41. A layout added after it needs a new constant, a lookup entry, a case
        // here and a tag entry, or it will return null or throw.
        case  LAYOUT_VIEWFLOATTIP: {
          if ("layout/view_float_tip_0".equals(tag)) {
            return new ViewFloatTipBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_float_tip is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the lookup gave 0, that is for a resource id this mapper does not know.
    return null;
  }

  /**
   * Multi-root overload. An empty or null array returns null. For a known layout, a first view
   * without a tag throws. In every other case it returns null, because no layout here has a
   * multi-root case.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // This check comes before the lookup so that views[0] below is never read from an empty array.
    if(views == null || views.length == 0) {
      return null;
    }
    // Uses the same index table and the same 0-means-unknown rule as the single-view overload.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; the other views in the array are not read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Turns a tag string back into a layout resource id. A null tag or an unknown tag both give 0,
   * the same "no layout" value that INTERNAL_LAYOUT_ID_LOOKUP uses. For example,
   * "layout/item_msg_0" gives R.layout.item_msg.
   */
  @Override
  public int getLayoutId(String tag) {
    // Returns early, so a null tag never reaches the map lookup.
    if (tag == null) {
      return 0;
    }
    // The first access to InnerLayoutIdLookup starts that nested class's static initializer, so
    // the 41-entry map is built only when getLayoutId is first called, not when this class loads.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The explicit null check is needed because unboxing a missing Integer would throw
    // NullPointerException instead of giving 0.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Names a BR field id. Only id 0 is present and maps to "_all"; SparseArray.get gives null for
   * any other id, and that null is passed straight back to the caller.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // Touching InnerBrLookup here is what starts its static initializer, so the one-entry array is
    // filled on first use.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Reports the other mappers this one depends on. Each call builds a new list holding a fresh
   * base adapters mapper, so callers may change the list without affecting later calls.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single mapper added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * A holder class kept apart so that its table is built on first use rather than when the outer
   * class loads.
   */
  private static class InnerBrLookup {
    /**
     * Keyed by BR id with the property name as the value; the capacity matches its single entry.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      // Id 0 is named "_all". No other id is registered here.
      sKeys.put(0, "_all");
    }
  }

  /**
   * The inverse of the tag checks in getDataBinder: the keys must be the same literal strings the
   * switch compares against, so that a tag found by getLayoutId leads back to a layout the switch
   * accepts.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Holds the same 41 layouts as INTERNAL_LAYOUT_ID_LOOKUP, with a capacity to match.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(41);

    static {
      // Each key is "layout/" plus the layout name plus "_0", and each value is the resource id
      // that INTERNAL_LAYOUT_ID_LOOKUP maps to the same index.
      sKeys.put("layout/activity_about_0", R.layout.activity_about);
      sKeys.put("layout/activity_account_deletion_0", R.layout.activity_account_deletion);
      sKeys.put("layout/activity_after_sale_0", R.layout.activity_after_sale);
      sKeys.put("layout/activity_buyer_order_0", R.layout.activity_buyer_order);
      sKeys.put("layout/activity_buyer_order_detail_0", R.layout.activity_buyer_order_detail);
      sKeys.put("layout/activity_collection_0", R.layout.activity_collection);
      sKeys.put("layout/activity_contact_0", R.layout.activity_contact);
      sKeys.put("layout/activity_forgot_0", R.layout.activity_forgot);
      sKeys.put("layout/activity_goods_detail_0", R.layout.activity_goods_detail);
      sKeys.put("layout/activity_goods_list_0", R.layout.activity_goods_list);
      sKeys.put("layout/activity_help_center_0", R.layout.activity_help_center);
      sKeys.put("layout/activity_help_faq_0", R.layout.activity_help_faq);
      sKeys.put("layout/activity_legal_0", R.layout.activity_legal);
      sKeys.put("layout/activity_login_0", R.layout.activity_login);
      sKeys.put("layout/activity_main_0", R.layout.activity_main);
      sKeys.put("layout/activity_order_confirm_0", R.layout.activity_order_confirm);
      sKeys.put("layout/activity_order_query_0", R.layout.activity_order_query);
      sKeys.put("layout/activity_password_0", R.layout.activity_password);
      sKeys.put("layout/activity_recovery_email_0", R.layout.activity_recovery_email);
      sKeys.put("layout/activity_search_0", R.layout.activity_search);
      sKeys.put("layout/activity_support_0", R.layout.activity_support);
      sKeys.put("layout/activity_visit_stats_0", R.layout.activity_visit_stats);
      sKeys.put("layout/activity_yesterday_deal_0", R.layout.activity_yesterday_deal);
      sKeys.put("layout/fragment_buy_0", R.layout.fragment_buy);
      sKeys.put("layout/fragment_home_0", R.layout.fragment_home);
      sKeys.put("layout/fragment_me_0", R.layout.fragment_me);
      sKeys.put("layout/fragment_msg_0", R.layout.fragment_msg);
      sKeys.put("layout/item_after_sale_0", R.layout.item_after_sale);
      sKeys.put("layout/item_buyer_order_0", R.layout.item_buyer_order);
      sKeys.put("layout/item_collection_0", R.layout.item_collection);
      sKeys.put("layout/item_game_picker_0", R.layout.item_game_picker);
      sKeys.put("layout/item_goods_0", R.layout.item_goods);
      sKeys.put("layout/item_goods_big_0", R.layout.item_goods_big);
      sKeys.put("layout/item_help_faq_0", R.layout.item_help_faq);
      sKeys.put("layout/item_help_tag_0", R.layout.item_help_tag);
      sKeys.put("layout/item_home_activity_0", R.layout.item_home_activity);
      sKeys.put("layout/item_msg_0", R.layout.item_msg);
      sKeys.put("layout/item_msg_notice_0", R.layout.item_msg_notice);
      sKeys.put("layout/item_search_result_0", R.layout.item_search_result);
      sKeys.put("layout/item_yesterday_deal_0", R.layout.item_yesterday_deal);
      // Last entry; it must stay paired with the LAYOUT_VIEWFLOATTIP case and its lookup entry
      // above.
      sKeys.put("layout/view_float_tip_0", R.layout.view_float_tip);
    }
  }
}
