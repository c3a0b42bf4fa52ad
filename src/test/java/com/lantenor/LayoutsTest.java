/*
 * Inflates each layout in LAYOUTS into an AppCompatActivity and checks that every id listed for it
 * resolves to a view or fragment of the listed class, reading resource ids by reflection on the
 * generated R classes. Each layout's root view is kept by name for later structural checks: the
 * drawer header and menu size, the sliding panel's children, the end drawer, the radio group, the
 * overlay order and the ids held by three menus. A second test checks that every resource field of
 * the library's R class that also exists in the app's R class holds the same value.
 */
package com.lantenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** Each layout the code names inflates with every view the code looks up, of the type it casts to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    // layout id=type ...: a type is a key of TYPES or a class name (without a package: android.widget)
    private static final String[] LAYOUTS = {
            "activity_home_page drawer_layout=DL toolbar=TB nav_view=NV tvCity=T cgvCategory=G tvError=T",
            "activity_termsandconditions toolbar=TB buttonAgree=B buttonDisagree=B webViewTC=android.webkit.WebView",
            "activity_add_address toolbar=TB etName=E etHouseNumber=E btBuilding=E etAddress=E chkDefaultAddress=C tvContinue=T tvLat=T tvLong=T",
            "activity_category_selector toolbar=TB cgvCategory=G",
            "activity_forgot_password toolbar=TB mobile=E forgotPassworrd=B",
            "activity_home_care toolbar=TB cgvCategory=G",
            "activity_lat_lng_maps map=M toolbar=TB btAddress=B"
                    + " geo_autocomplete=com.lantenor.custome.DelayAutoCompleteTextView geo_autocomplete_clear=I",
            "activity_maps map=M toolbar=TB sliding_layout=com.sothree.slidinguppanel.SlidingUpPanelLayout btNearMe=B gridViewProvider=G tvError=T",
            "activity_upload_my_file toolbar=TB imgPreview=I etTitle=E etPatient=E etDescription=E etTags=E spType=Spinner tvDate=T"
                    + " btUpload=V llUploadImage=L imgBCamera=V imgBGallary=V btSubmit=B",
            "activity_my_placed_order_details toolbar=TB tvOrderId=T tvDate=T tvDateLabel=T tvCurrentStatus=T tvProvider=T btCancelOrder=T"
                    + " llOrderStatus=L llPrescription=L gridViewPrescription=G llTest=L gridViewTest=G tvTest=T tvTotalAmt=T tvDiscountAmt=T",
            "activity_my_placed_order_list toolbar=TB cgvOrderList=G tvError=T",
            "activity_my_storage drawer_layout=DL navigation_drawer=com.lantenor.fragment.NavigationDrawerFragment toolbar=TB cgvStorage=G"
                    + " btAddPrescription=V btBeginOrder=B",
            "activity_notification toolbar=TB ivImage=S tvTitle=T tvDesc=T",
            "activity_order_status toolbar=TB tvOrderId=T tvCurrentStatus=T tvDate=T tvDateLabel=T btContinue=B llOrderStatus=L",
            "activity_package_details toolbar=TB tvPackageName=T tvPrice=T tvDetails=T tvDescription=T tvDiscount=T tvCurrentPrice=T cgvAddress=G",
            "activity_package_list toolbar=TB btAddTest=B tvSubTitle=T btCheckout=B gridViewTest=G llTest=L",
            "activity_packages toolbar=TB tabs=com.lantenor.custome.SlidingTabLayout container=android.support.v4.view.ViewPager",
            "activity_prescription_list toolbar=TB btAddPrescription=IB btCheckout=B gridViewPrescription=G gridViewTest=G llPrescription=L llTest=L",
            "activity_user_profile toolbar=TB imgPreview=com.lantenor.custome.CircularSmartImageView tvMobile=T etFirstName=E etLastName=E"
                    + " etEmail=E rgGender=RadioGroup rbMale=R rbFemale=R rbDefault=R btUpdate=B",
            "activity_promocode toolbar=TB tvPromocode=E tvDetails=T bt_promo_apply=B",
            "activity_search_test toolbar=TB etSearch=E cgvTest=G tvError=T btSearch=V btContinue=B btShowPreview=B",
            "activity_select_address toolbar=TB gridViewAddress=G btAddNewAddress=IB btContinue=T tvError=T",
            "activity_select_city cgvTest=G",
            "activity_select_image ibCamera=B btGallery=B btStorage=B imgPreview=I btAll=B btSelect=B llLayout1=L llLayout2=L",
            "activity_select_medicine flViewMain=F imgPreview=I flView=F cbUpload=C llLayout=L btOk=B btUndo=B btClear=B etDetails=E btContinue=B",
            "activity_select_my_storage toolbar=TB cgvStorage=G btAddPrescription=V",
            "activity_show_selected_test toolbar=TB cgvTest=G btAdd=V btContinue=V",
            "activity_storage_subscription_plan toolbar=TB cgvPlan=G",
            "fragment_packages cgvPackage=G tvError=T",
            "custom_grid tvTitle=T lv=GridView",
            "custom_list tvTitle=T lv=ListView",
            "dialog_file_details etTitle=E etPatient=E etDescription=E etTags=E btSubmit=B btCancel=B",
            "adapter_category ibImage=S tvTitle=T flLayout=F",
            "adapter_quick_order ibImage=S tvTitle=T",
            "adapter_provider_list tvName=T tvDistance=T tvAddress=T tvTotal=T llTestItems=L tvLine=T",
            "adapter_price_list tvMedicine=T tvPrice=T tvDiscount=T tvCurrentPrice=T",
            "adapter_priscription_list ibImage=S imbDelete=IB tvDetails=T",
            "adapter_test_selected tvTestName=T tvTestPrice=T imbDelete=IB",
            "adapter_order_list ibImage=S tvOrderId=T tvCategory=T tvProvider=T tvStatus=T tvDate=T",
            "adapter_order_status tvStatus=T tvLeft=T tvRight=T ibPlaced=IB",
            "adapter_package_list tvPackageName=T tvProvider=T tvPrice=T tvAddress=T tvDiscount=T tvCurrentPrice=T btBook=T",
            "provider_address_list_adapter tvDistance=T tvProviderName=T tvAddress=T btBook=T",
            "adapter_file_list tvTitle=T tvType=T tvDate=T tvPatient=T ibImage=S cbCheck=C tvPlan=T imageV=I",
            "adapter_plan_list tvTitle=T tvDetail=T btSubscribe=B",
            "address_list_adapter tvAddress=T rbtAddress=R",
            "test_list_adapter tvTest=T cbTest=C",
            "test_list_detail_adapter llLayout=L tvTest=T tvDetails=T tvTestPrice=T cbTest=C",
            // the new screens, the filter drawer, the library's crop screen
            "activity_sign_in toolbar=TB etMobile=E etPassword=E btSignIn=B btForgotPassword=B",
            "activity_change_password toolbar=TB etOldPassword=E etNewPassword=E etConfirmPassword=E btChangePassword=B",
            "activity_show_order_details toolbar=TB llProvider=L tvProviderName=T tvProviderAddress=T tvDeliveryAddress=T llOrderItems=L"
                    + " tvTotalAmount=T tvPromoDiscount=T tvFinalAmount=T etPatientName=E etPatientAge=E tvOrderDate=T tvOrderTime=T btPlaceOrder=B",
            "order_item_row tvItemName=T tvItemPrice=T",
            "fragment_navigation_drawer spFilterType=Spinner etFilterTag=E tvFilterFromDate=T tvFilterToDate=T etFilterPatient=E"
                    + " btFilterApply=V btFilterReset=V",
            "cropimage image=com.jalribex.lib_project.image_process.CropImage$CropView discard=V rotateLeft=V rotateRight=V save=V",
    };
    /**
     * Entries are separated by single spaces, and the string begins and ends with a space, so
     * every entry, including the first and last, is bracketed by spaces; the lookup below relies
     * on that.
     */
    private static final String TYPES = " T=TextView E=EditText B=Button IB=ImageButton I=ImageView L=LinearLayout F=FrameLayout"
            + " C=CheckBox R=RadioButton V=android.view.View G=com.lantenor.custome.GridViewScrollable S=com.lantenor.image.SmartImageView"
            + " TB=android.support.v7.widget.Toolbar DL=android.support.v4.widget.DrawerLayout"
            + " NV=android.support.design.widget.NavigationView M=com.google.android.gms.maps.SupportMapFragment ";

    /**
     * Reads a static int field by name; a name with no field throws NoSuchFieldException, which
     * fails the first test but is caught in the second.
     */
    private static int res(Class<?> type, String name) throws Exception {
        return type.getField(name).getInt(null);
    }

    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() throws Exception {
        // Each layout's root view, keyed by layout name, for the checks after the loop.
        Map<String, View> shown = new HashMap<String, View>();
        AppCompatActivity activity = null;
        for (String row : LAYOUTS) {
            // parts[0] is the layout name, and each later part is an id=type pair.
            String[] parts = row.split(" ");
            // a fresh activity for a fragment: two layouts hold a map of the same id
            if (activity == null || row.contains("=M ") || row.contains("Fragment")) {
                // Also builds the first activity; any other layout reuses the previous activity,
                // whose content view it replaces.
                activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            }
            activity.setContentView(res(R.layout.class, parts[0]));
            // The first child of android.R.id.content is the root of the layout just set.
            shown.put(parts[0], ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
            for (int i = 1; i < parts.length; i++) {
                String id = parts[i].substring(0, parts[i].indexOf('='));
                String type = parts[i].substring(id.length() + 1);
                // Searching for " G=" finds the short code, and the class name runs from just
                // after the '=' to the next space. For "T", at is 0, so the name starts at 0 + 1 +
                // 2 = 3 and gives "TextView". " T=" cannot match " TB=". A type not in TYPES, such
                // as "Spinner", keeps its own text.
                int at = TYPES.indexOf(" " + type + "=");
                String name = at < 0 ? type : TYPES.substring(at + type.length() + 2, TYPES.indexOf(' ', at + 1));
                // Names without a dot get the android.widget package; "android.webkit.WebView"
                // keeps its own.
                name = name.contains(".") ? name : "android.widget." + name;
                // CropImage$CropView uses the binary name of a nested class, which Class.forName
                // needs.
                Class<?> cls = Class.forName(name);
                int viewId = res(R.id.class, id);
                // Fragments are looked up through the support fragment manager and views by id; a
                // miss gives null, which isInstance rejects, so the failure message shows what was
                // found.
                Object found = Fragment.class.isAssignableFrom(cls)
                        ? activity.getSupportFragmentManager().findFragmentById(viewId) : activity.findViewById(viewId);
                assertTrue(parts[0] + "/" + id + " not " + type + ": " + found, cls.isInstance(found));
            }
        }

        // the drawer's header holds tvTitle, its menu (below) every item the home screen handles
        NavigationView nav = shown.get("activity_home_page").findViewById(R.id.nav_view);
        assertTrue(nav.getHeaderView(0).findViewById(R.id.tvTitle) instanceof TextView);
        // Nine items: as many as the drawer menu ids checked at the end of this test.
        assertEquals(9, nav.getMenu().size());
        // The sliding panel must hold exactly two children.
        assertEquals(2, ((ViewGroup) shown.get("activity_maps").findViewById(R.id.sliding_layout)).getChildCount());
        // MyStorageActivity closes its end drawer: this throws when there is none
        ((DrawerLayout) shown.get("activity_my_storage").findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.END);
        View profile = shown.get("activity_user_profile");
        for (int rb : new int[]{R.id.rbMale, R.id.rbFemale, R.id.rbDefault}) {
            // Each radio button must be a direct child of the group, since a RadioGroup keeps only
            // its direct RadioButton children mutually exclusive.
            assertSame(profile.findViewById(R.id.rgGender), profile.findViewById(rb).getParent());
        }
        assertEquals(View.GONE, profile.findViewById(R.id.rbDefault).getVisibility());
        ViewGroup markup = shown.get("activity_select_medicine").findViewById(R.id.flViewMain);
        // Children draw in index order, so the image at index 0 is drawn first and flView at index
        // 1 is drawn over it.
        assertEquals(R.id.imgPreview, markup.getChildAt(0).getId());
        assertEquals(R.id.flView, markup.getChildAt(1).getId()); // the marks lie over the image

        // Each row names a menu resource and then the item ids it must contain.
        for (String row : new String[]{"menu_map action_anchor action_toggle action_map", "menu_filter action_task",
                "activity_home_page_drawer nav_profile nav_my_orders nav_address nav_quick_order nav_promotion nav_rate nav_share nav_about nav_logout"}) {
            String[] m = row.split(" ");
            // The PopupMenu only supplies an empty Menu to inflate into; the profile view serves
            // only as its anchor.
            Menu menu = new PopupMenu(activity, profile).getMenu();
            activity.getMenuInflater().inflate(res(R.menu.class, m[0]), menu);
            for (int i = 1; i < m.length; i++) {
                assertNotNull(m[0] + "/" + m[i], menu.findItem(res(R.id.class, m[i])));
            }
        }
    }

    /** The library's classes read its committed R: each of its resources carries the committed id. */
    @Test
    public void libraryResourcesKeepTheirCommittedIds() throws Exception {
        // Counts the fields that matched, so the test cannot pass by skipping them all.
        int checked = 0;
        for (Class<?> libType : com.jalribex.lib_project.R.class.getClasses()) {
            // Pairs each nested class of the library R (id, layout and so on) with the app's R
            // class of the same simple name; Class.forName throws when the app has no such class,
            // which fails the test.
            Class<?> appType = Class.forName("com.lantenor.R$" + libType.getSimpleName());
            for (Field f : libType.getFields()) {
                try {
                    // Only a field missing from the app's class throws NoSuchFieldException and is
                    // skipped; a field present with another value fails here.
                    assertEquals(libType.getSimpleName() + "." + f.getName(), f.getInt(null), res(appType, f.getName()));
                    checked++;
                } catch (NoSuchFieldException e) {
                    // not created: unused
                }
            }
        }
        // At least 16 library resources must have been found and compared.
        assertTrue(checked >= 16);
    }
}
