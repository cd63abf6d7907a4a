/*
 * Runs the place features end to end under Robolectric: searching restaurants from the main tab,
 * restaurant detail actions, adding a restaurant, the place list screens and the map screens. Most
 * tests sign a user in with Jobs.newUser and drive real activities, following their started
 * intents with Jobs.open and handing results back with receiveResult, then check the server
 * through direct WebAPI calls. The helpers at the end search the view tree from an activity's
 * decor view. text finds a TextView by exact label, shows also requires it to be on screen, and
 * shownCount counts shown views with a given id. Tests that depend on the city call locate first.
 */
package com.cyveren.yummydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.RouteOverlay;
import com.cyveren.lib.quad.Quadtree;
import com.cyveren.lib.quad.QuadtreeCluster;
import com.cyveren.lib.quad.QuadtreePoint;
import com.cyveren.lib.quad.QuadtreeRegion;
import com.cyveren.yummydiary.bean.Businesses;
import com.cyveren.yummydiary.bean.LocationsHomeBean;
import com.cyveren.yummydiary.bean.UserFootprintsBean;
import com.cyveren.yummydiary.common.LocationMgr;
import com.cyveren.yummydiary.maps.AllDiariesInMapActivity;
import com.cyveren.yummydiary.maps.FootprintsOverlays;
import com.cyveren.yummydiary.maps.UserFootprintsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Jobs: search restaurants, restaurant detail, add a restaurant, place lists and map screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaceJobsTest {

    /** The search tab shows the located city; a cuisine tile and the district/city pickers lead to matching places. */
    @Test
    public void searchTabFindsPlacesByCuisineAndDistrict() {
        // Opening the search tab starts a location lookup; the address label is waited on until it
        // carries the located city.
        Jobs.newUser("j18");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_search_cointer).performClick();
        TextView address = (TextView) main.findViewById(R.id.location_address);
        Jobs.idleUntil(() -> address.getText().toString().startsWith("当前位置"));
        assertEquals("当前位置：北京市", address.getText().toString());

        ((View) text(root(main), "川菜").getParent()).findViewById(R.id.search_page_top_item_press).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals("川菜", search.getStringExtra("keyword"));
        RestaurantListActivity list = Jobs.open(RestaurantListActivity.class, search);
        // The city-wide button appears once the nearby search returns, and tapping it must show
        // the expected place with a 5.6km distance.
        Jobs.idleUntil(() -> list.findViewById(R.id.btn_search_city).isShown());
        list.findViewById(R.id.btn_search_city).performClick();
        Jobs.idleUntil(() -> shows(root(list), "蜀香川菜馆"));
        assertTrue(shows(root(list), "5.6km"));

        main.findViewById(R.id.more_button).performClick();
        // The more button opens a popup, and its district button starts the district picker for a
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.chose_district_button).performClick();
        IntentForResult pickDistrict = shadowOf(main).getNextStartedActivityForResult();
        ChoseDistricts districts = Jobs.open(ChoseDistricts.class, pickDistrict.intent);
        Jobs.idleUntil(() -> shows(root(districts), "朝阳区"));
        // The current city row starts the city picker; each pick is sent back by hand with the
        // picker's own result code and intent, first to the districts screen and then to main.
        districts.findViewById(R.id.current_city_item).performClick();
        IntentForResult pickCity = shadowOf(districts).getNextStartedActivityForResult();
        ChoseCities cities = Jobs.open(ChoseCities.class, pickCity.intent);
        Jobs.idleUntil(() -> shows(root(cities), "上海"));
        clickRow((ListView) cities.findViewById(R.id.cities_list), "上海");
        shadowOf(districts).receiveResult(pickCity.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        Jobs.idleUntil(() -> shows(root(districts), "黄浦区"));
        clickRow((ListView) districts.findViewById(R.id.cities_list), "黄浦区");
        shadowOf(main).receiveResult(pickDistrict.intent, shadowOf(districts).getResultCode(), shadowOf(districts).getResultIntent());
        // The address label then names the chosen city and district.
        assertEquals("当前位置：上海黄浦区", address.getText().toString());

        ((TextView) main.findViewById(R.id.search_editText)).setText("小笼");
        // A keyword search now runs within the chosen district, so the result must show both the
        // place and the district name.
        main.findViewById(R.id.search_btn).performClick();
        RestaurantListActivity inDistrict = Jobs.open(RestaurantListActivity.class, shadowOf(main).getNextStartedActivity());
        Jobs.idleUntil(() -> shows(root(inDistrict), "南翔小笼"));
        assertTrue(shows(root(inDistrict), "黄浦区"));
    }

    /** The radius menu filters by distance; an empty nearby search offers the whole city. */
    @Test
    public void distanceFilterWidensSearch() {
        Jobs.newUser("radius");
        // The list searches near the user's position, so a location with a known city is resolved
        // first.
        locate();
        RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class,
                new Intent().putExtra("keyword", "烤鸭")).setup().get();
        // The nearby keyword search finds nothing, so the screen offers the city-wide search and
        // no create button yet.
        Jobs.idleUntil(() -> shows(root(list), "附近没有找到这家餐厅"));
        assertTrue(list.findViewById(R.id.btn_search_city).isShown());
        assertFalse(list.findViewById(R.id.btn_create_restaurant).isShown());
        // The left selector opens a radius popup; its third distance option widens the search
        // until the place at 1.1km and the 2km label show.
        list.findViewById(R.id.select_left_layout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.distance3_layout).performClick();
        Jobs.idleUntil(() -> shows(root(list), "老北京烤鸭店"));
        assertTrue(shows(root(list), "1.1km"));
        assertTrue(shows(root(list), "2km"));
    }

    /** Details and diaries of a place by object, id and link; like, likers, unlike, dial, map, menu, record here. */
    @Test
    public void restaurantDetail() {
        Jobs.newUser("j19");
        // The place comes from a city search by name around a fixed point, and the first result is
        // passed whole as diary_place.
        Businesses.BusinessBasic place = Jobs.call(WebAPI.locationsCityByLocationName(Jobs.app(), "烤鸭", "1", -1,
                39.9087, 116.3975, 0, 7, 0, -1, 0), Businesses.BusinessesBasic.class).businessesBasic.get(0);
        RestaurantDetailActivity a = Robolectric.buildActivity(RestaurantDetailActivity.class,
                new Intent().putExtra("diary_place", place)).setup().get();
        ListView diaries = (ListView) a.findViewById(R.id.list_view);
        // Waits until the list holds rows besides its headers and footers, meaning the diaries
        // have loaded.
        Jobs.idleUntil(() -> diaries.getCount() > diaries.getHeaderViewsCount() + diaries.getFooterViewsCount());
        for (String s : new String[] {"老北京烤鸭店", "东城区前门大街 30 号", "010-65110000", "人均:150元"}) {
            assertTrue(s, shows(root(a), s));
        }
        // The diaries under the details (which grow taller once the place has likers), then back to the details.
        diaries.setSelection(diaries.getHeaderViewsCount());
        Jobs.idleUntil(() -> shownCount(root(a), R.id.nick) > 0);
        diaries.setSelection(0);
        Jobs.idleUntil(() -> shows(root(a), "老北京烤鸭店"));

        // The comment area starts the camera for a result; an OK result with an empty intent leads
        // to the clip screen, which carries this place as upload_diary_position.
        a.findViewById(R.id.comment_layout).performClick();
        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        Intent clip = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ClipRectPhotoActivity.class.getName(), clip.getComponent().getClassName());
        Businesses.BusinessBasic here = (Businesses.BusinessBasic) clip.getSerializableExtra("upload_diary_position");
        assertEquals(place.location.id, here.location.id);

        // The like label changes at once, before the server answers; the server's like_state then
        // becomes 1, and a second tap takes it back to 0.
        a.findViewById(R.id.like_layout).performClick();
        assertEquals("已赞", ((TextView) a.findViewById(R.id.like_text)).getText().toString());
        Jobs.idleUntil(() -> detail(place.location.id).like_state == 1);
        // The likers screen is built from a fresh server copy of the place and must list this
        // user.
        LikeUsersActivity likers = Robolectric.buildActivity(LikeUsersActivity.class,
                new Intent().putExtra("like_users_object", detail(place.location.id))).setup().get();
        Jobs.idleUntil(() -> shows(root(likers), "j19"));
        a.findViewById(R.id.like_layout).performClick();
        Jobs.idleUntil(() -> detail(place.location.id).like_state == 0);

        // The phone row starts a dial intent with a tel: URI of the number, not a direct call.
        a.findViewById(R.id.restaurant_msg_telephone_layout).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-65110000", dial.getDataString());
        a.findViewById(R.id.restaurant_msg_address_layout).performClick();
        LocationMapActivity map = Jobs.open(LocationMapActivity.class, shadowOf(a).getNextStartedActivity());
        assertTrue(shows(root(map), "老北京烤鸭店"));
        a.findViewById(R.id.restaurant_msg_menu_layout).performClick();
        RestaurantMenuActivity menu = Jobs.open(RestaurantMenuActivity.class, shadowOf(a).getNextStartedActivity());
        assertTrue(shows(root(menu), "鸭架汤"));
        assertTrue(shows(root(menu), "￥28"));

        RestaurantDetailActivity byId = Robolectric.buildActivity(RestaurantDetailActivity.class,
                new Intent().putExtra("diary_place_id", 3)).setup().get();
        Jobs.idleUntil(() -> shows(root(byId), "南翔小笼"));
        RestaurantDetailActivity byLink = Robolectric.buildActivity(RestaurantDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("yummydiary://location/detail?id=4"))).setup().get();
        Jobs.idleUntil(() -> shows(root(byLink), "陶陶居"));
        // Turned: the restored list is kept, not doubled, and shows the place again.
        RestaurantDetailActivity turned = Robolectric.buildActivity(RestaurantDetailActivity.class,
                new Intent().putExtra("diary_place_id", 3)).setup().recreate().get();
        Jobs.idleUntil(() -> shows(root(turned), "南翔小笼"));
        // A restored list plus a newly added one would give 2 children here, so exactly 1 means
        // the restored list was reused.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.list_container)).getChildCount());
    }

    /** An empty city search offers "create"; the new restaurant, placed on the map, is created on the server and handed back; an empty name is refused. */
    @Test
    public void addRestaurant() {
        Jobs.newUser("j20");
        // The add flow fills its address from the located city, so the location is resolved first;
        // the keyword is one the server does not know.
        locate();
        RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class,
                new Intent().putExtra("keyword", "新开的小馆")).setup().get();
        Jobs.idleUntil(() -> list.findViewById(R.id.btn_search_city).isShown());
        // The nearby search offers the city-wide one, and only an empty city-wide result shows the
        // create button.
        list.findViewById(R.id.btn_search_city).performClick();
        Jobs.idleUntil(() -> list.findViewById(R.id.btn_create_restaurant).isShown());
        assertTrue(shows(root(list), "没有找到这家餐厅"));
        list.findViewById(R.id.btn_create_restaurant).performClick();
        AddLocationActivity add = Jobs.open(AddLocationActivity.class, shadowOf(list).getNextStartedActivity());
        TextView name = (TextView) add.findViewById(R.id.place_name);
        TextView address = (TextView) add.findViewById(R.id.place_address);
        // The add screen is prefilled with the searched keyword as name and the located city as
        // address.
        assertEquals("新开的小馆", name.getText().toString());
        Jobs.idleUntil(() -> address.getText().toString().equals("北京市"));

        add.findViewById(R.id.add_location_map).performClick();
        IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        AddLocationMapActivity map = Jobs.open(AddLocationMapActivity.class, pick.intent);
        // A map tap at a point in Shanghai, then the pick button, gives a result that is forwarded
        // by hand, and the address becomes the city name plus a nearby suffix.
        map.onMapClick(new LatLng(31.2301, 121.4702));
        text(root(map), "选择地点").performClick();
        shadowOf(add).receiveResult(pick.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        Jobs.idleUntil(() -> address.getText().toString().equals("上海市附近"));

        // A name of a single space is refused like an empty one: the toast shows and the screen
        // stays open.
        name.setText(" ");
        add.findViewById(R.id.add_location_btn).performClick();
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        name.setText("新开的小馆");
        add.findViewById(R.id.add_location_btn).performClick();
        Jobs.idleUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The created place comes back as diary_location; its server copy must keep the name, the
        // city, the latitude to 1e-6 and the derived address.
        Businesses.BusinessBasic back = (Businesses.BusinessBasic) shadowOf(add).getResultIntent().getSerializableExtra("diary_location");
        assertEquals("上海", back.location.city_name);
        Businesses.Business onServer = detail(back.location.id);
        assertEquals("新开的小馆", onServer.location.name);
        assertEquals("2", onServer.location.city_id);
        assertEquals(31.2301, onServer.location.lat, 1e-6);
        assertEquals("上海市附近", onServer.location.address);
    }

    /** Place lists: the home tiles' yummydiary:// links resolve to the list screens; keyword (a row reads its visitor count) and topic lists. */
    @Test
    public void placeLists() {
        Jobs.newUser("lists");
        locate();
        // Each row pairs a tile title with content to wait for; null means any shown nick will do.
        String[][] expect = {{"距离最近餐厅", "老北京烤鸭店"}, {"附近人气最高餐厅", "老北京烤鸭店"}, {"附近美食", null},
                {"一周最受欢迎美食", null}, {"我去过的餐厅", "这里空空如也~你去过哪些美味的餐厅，把照片发出来分享一下吧！"}};
        // The home tiles must match expect in count and order; each tile's ac link is resolved by
        // the package manager to the activity declaring it, and that activity is built with the
        // link as its intent.
        List<LocationsHomeBean.LocationHomeBean> tiles = Jobs.call(WebAPI.locationsHome(Jobs.app()), LocationsHomeBean.class).suggests;
        assertEquals(expect.length, tiles.size());
        for (int i = 0; i < expect.length; i++) {
            assertEquals(expect[i][0], tiles.get(i).n);
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(tiles.get(i).ac));
            ResolveInfo to = Jobs.app().getPackageManager().resolveActivity(view, 0);
            assertNotNull(tiles.get(i).ac, to);
            Activity screen = Robolectric.buildActivity(activityClass(to.activityInfo.name), view).setup().get();
            String content = expect[i][1];
            // Waits until the content shows, and the screen must then show the tile's title as
            // well.
            Jobs.idleUntil(() -> content == null ? shownCount(root(screen), R.id.nick) > 0 : shows(root(screen), content));
            assertTrue(shows(root(screen), expect[i][0]));
        }

        RestaurantListOtherActivity other = Robolectric.buildActivity(RestaurantListOtherActivity.class,
                new Intent().putExtra("keyword", "川菜")).setup().get();
        // The other list screen first reports no nearby match, and then the city button finds the
        // place.
        Jobs.idleUntil(() -> shows(root(other), "附近没有发现 “川菜” 哦，搜索全城试试！"));
        other.findViewById(R.id.btn_search_city).performClick();
        Jobs.idleUntil(() -> shows(root(other), "蜀香川菜馆"));
        ViewGroup visitors = root(other).findViewById(R.id.container_visitor);
        String read = "";
        // The visitor count may be split over several TextViews; joining their texts, e.g. 12 then
        // the suffix, must equal the server's visits_count followed by the suffix.
        for (int i = 0; i < visitors.getChildCount(); i++) read += ((TextView) visitors.getChildAt(i)).getText();
        assertEquals(detail(2).visits_count + "人去过", read);

        TopicDishesActivity topic = Robolectric.buildActivity(TopicDishesActivity.class,
                new Intent().putExtra("topic_title", "小笼包").putExtra("topic_content", "一口一个")).setup().get();
        // The topic screen takes its title and text as extras and must show exactly one photo.
        Jobs.idleUntil(() -> shownCount(root(topic), R.id.photo_image) == 1);
        assertTrue(shows(root(topic), "小笼包"));
    }

    /** Map screens: footprints clustered into markers and their photos, visited places with a bubble, a route to a place. */
    @Test
    public void mapScreens() {
        int me = Integer.parseInt(Jobs.newUser("maps"));
        // Three diaries posted at places 3, 1 and 2 give the footprints map three points.
        for (int place : new int[] {3, 1, 2}) {
            Jobs.postDiary("招牌菜", "", 0, place);
        }
        UserFootprintsActivity steps = Robolectric.buildActivity(UserFootprintsActivity.class, new Intent().putExtra("user_id", me)).setup().get();
        MapView stepsMap = (MapView) steps.findViewById(R.id.bmapView);
        // At the map's starting zoom they form two markers with sorted sizes 1 and 2, so two of
        // the places lie close enough to share one.
        Jobs.idleUntil(() -> markers(stepsMap).size() == 2);
        List<Integer> sizes = new ArrayList<>();
        for (FootprintsOverlays marker : markers(stepsMap)) {
            sizes.add(marker.getQuadtreeCluster().getItems().size());
        }
        Collections.sort(sizes);
        assertEquals(Arrays.asList(1, 2), sizes);
        // The photos screen is recreated at once, so the checks run on the restored instance.
        steps.findViewById(R.id.all_images_button).performClick();
        ActivityController<AllDiariesInMapActivity> turned = Robolectric.buildActivity(AllDiariesInMapActivity.class, shadowOf(steps).getNextStartedActivity()).setup();
        turned.recreate();
        AllDiariesInMapActivity photos = turned.get();
        assertTrue(shows(root(photos), "1张照片"));
        Jobs.idleUntil(() -> shownCount(root(photos), R.id.photo_image) == 1);
        // Restored after the process ended, the screen has no photos to show and closes.
        AllDiariesInMapActivity.footprintsBeans = null;
        assertTrue(Robolectric.buildActivity(AllDiariesInMapActivity.class).setup().get().isFinishing());
        // A double tap beside the markers zooms the map in.
        int zoom = stepsMap.getZoomLevel();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            stepsMap.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, 2, 0));
        }
        assertEquals(zoom + 1, stepsMap.getZoomLevel());

        // The visited-places overlay holds one item per place; tapping item 1 shows a bubble with
        // its title.
        UserVisitMapActivity visits = Robolectric.buildActivity(UserVisitMapActivity.class, new Intent().putExtra("user_id", me)).setup().get();
        MapView visitMap = (MapView) visits.findViewById(R.id.map_view);
        Jobs.idleUntil(() -> !visitMap.getOverlays().isEmpty());
        UserVisitMapActivity.VisitLocations places = (UserVisitMapActivity.VisitLocations) visitMap.getOverlays().get(0);
        assertEquals(3, places.size());
        places.onTap(places.getItem(1).getPoint(), visitMap);
        TextView bubble = (TextView) visits.findViewById(R.id.map_bubbleTitle);
        assertTrue(bubble.isShown());
        assertEquals(places.getItem(1).getTitle(), bubble.getText().toString());
        View pop = bubble;
        // Climbs from the bubble title to its ancestor directly under the map; clicking that view
        // opens the place's detail.
        while (pop.getParent() != visitMap) {
            pop = (View) pop.getParent();
        }
        pop.performClick();
        Intent detail = shadowOf(visits).getNextStartedActivity();
        assertEquals(places.getItem(1).getTitle(), ((Businesses.BusinessBasic) detail.getSerializableExtra("diary_place")).location.name);

        // The route screen receives the server copy of place 1, and the walk button makes the
        // first overlay a route overlay once a route is planned.
        LocationMapView route = Robolectric.buildActivity(LocationMapView.class, new Intent().putExtra("diary_location", detail(1))).setup().get();
        MapView routeMap = (MapView) route.findViewById(R.id.map_view);
        assertTrue(shows(root(route), "老北京烤鸭店"));
        route.findViewById(R.id.route_walk).performClick();
        Jobs.idleUntil(() -> routeMap.getOverlays().get(0) instanceof RouteOverlay);
    }

    /** Footprint clustering by the quadtree: points closer than the clustering distance on screen share a marker. */
    @Test
    public void footprintClustersFollowZoom() {
        MapView map = new MapView(Jobs.app());
        // A 480×800 map measured and laid out by hand gives the projection real pixel sizes; the
        // centre 39916000, 116420000 is in micro-degrees, i.e. 39.916, 116.42.
        map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 480, 800);
        map.getController().setCenter(new GeoPoint(39916000, 116420000));
        Quadtree<UserFootprintsBean.UserFootprintBean> tree = Quadtree.getGlobalQuadtree();
        // Six footprints: four within about 0.003 degrees of each other, one near 39.933, 116.455,
        // and one in Shanghai; diary ids 1 to 6 follow array order.
        double[][] at = {{39.8990, 116.3975}, {39.9000, 116.3990}, {39.9010, 116.4000}, {39.9020, 116.3980}, {39.9334, 116.4546}, {31.2272, 121.4921}};
        for (int i = 0; i < at.length; i++) {
            UserFootprintsBean.UserFootprintBean step = new UserFootprintsBean.UserFootprintBean();
            step.diary_id = i + 1;
            tree.add(new QuadtreePoint<>(at[i][0], at[i][1], step));
        }
        int distance = Jobs.app().getResources().getDimensionPixelOffset(R.dimen.clustering_distance);

        // At zoom 5 the five Beijing points fall within the clustering distance and merge, while
        // Shanghai stays alone; the test expects the Shanghai cluster first, with diaries 6 and 5
        // as the max-value points.
        map.getController().setZoom(5);
        List<QuadtreeCluster> far = tree.getClustersUsingPixelDistance(QuadtreeRegion.getGlobalRegion(), distance, map.getProjection());
        assertEquals(2, far.size());
        assertEquals(1, far.get(0).getItems().size());
        assertEquals(6, ((UserFootprintsBean.UserFootprintBean) far.get(0).getMaxValuePoint().getItem()).diary_id);
        assertEquals(5, far.get(1).getItems().size());
        assertEquals(5, ((UserFootprintsBean.UserFootprintBean) far.get(1).getMaxValuePoint().getItem()).diary_id);

        map.getController().setZoom(14);
        // At zoom 14 only points inside twice the visible region are clustered, and the test
        // expects two clusters, of 1 and 4, so the point near 39.933 stands apart from the four
        // close ones.
        QuadtreeRegion seen = QuadtreeRegion.fromMapViewGeometry(map.getMapCenter(), map.getLatitudeSpan(), map.getLongitudeSpan()).getScaledCopy(2);
        List<QuadtreeCluster> near = tree.getClustersUsingPixelDistance(seen, distance, map.getProjection());
        assertEquals(2, near.size());
        assertEquals(4, near.get(1).getItems().size());
        assertEquals(1, near.get(0).getItems().size());
    }

    // ---- steps ----

    /** Asks LocationMgr for the stand-in position and waits until its city is known, as the search tab does. */
    private static void locate() {
        // done is set only when an address arrives, and the failure callbacks leave it unset; the
        // observer is unregistered afterwards so later lookups do not reach it.
        AtomicBoolean done = new AtomicBoolean();
        LocationMgr.LocationObserver observer = new LocationMgr.LocationObserver() {
            @Override
            public void onLocationChanged(LocationMgr.LocationCacheBean cache) {
            }

            @Override
            public void onLocationFailed() {
            }

            @Override
            public void onGetAddress(LocationMgr.LocationCacheBean cache) {
                done.set(true);
            }

            @Override
            public void onGetAddressFailed() {
            }
        };
        LocationMgr.regist(observer);
        LocationMgr.getInstance().requestLocation(Jobs.app(), false);
        Jobs.idleUntil(done::get);
        LocationMgr.unregist(observer);
    }

    /**
     * Reads a place's current server copy, used to check likes, created places and visit counts.
     */
    private static Businesses.Business detail(int id) {
        return Jobs.call(WebAPI.getLocationDetail(Jobs.app(), id), Businesses.Business.class);
    }

    /**
     * Keeps only footprint markers from the map's overlays and drops every other overlay.
     */
    private static List<FootprintsOverlays> markers(MapView map) {
        List<FootprintsOverlays> l = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof FootprintsOverlays) {
                l.add((FootprintsOverlays) o);
            }
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(String name) {
        try {
            // The cast is unchecked; a class that cannot be found is turned into an AssertionError
            // so the test fails.
            return (Class<Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static View root(Activity a) {
        // Searching from the decor view covers the whole window, not only the content view.
        return a.getWindow().getDecorView();
    }

    private static void clickRow(ListView list, String label) {
        // Only laid-out children are searched, so the row must be on screen; its adapter position
        // is the first visible position plus the child index, e.g. child 2 with 5 rows scrolled
        // off is position 7.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), label) != null) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    static TextView text(View v, String label) {
        // Depth-first search for the first TextView whose text equals label exactly, shown or not;
        // null when none matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), label);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static boolean shows(View v, String label) {
        // Unlike text, only TextViews with isShown count, so hidden views and views under hidden
        // parents are skipped.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(label)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int shownCount(View v, int id) {
        // The root itself counts as well as every descendant whose id matches and which is shown.
        int n = v.getId() == id && v.isShown() ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += shownCount(((ViewGroup) v).getChildAt(i), id);
            }
        }
        return n;
    }
}
