/*
 * Models businesses returned by the server at three levels: a list of BusinessBasic summaries, a
 * full Business detail, and the Location with its dishes. Business extends BusinessBasic, and its
 * parser runs the basic parser on the nested business_basic object before reading the detail keys.
 * Nested comments, diaries and liking users are each parsed by their own bean types. Location
 * reads the nested result.location object when it is present and otherwise uses the object it is
 * given. Location also chooses between baidu and plain coordinates when asked for lat and lon.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Businesses extends Bean {
    private static final long serialVersionUID = -8377019105425261332L;

    public ArrayList<Business> businesses = new ArrayList<Business>();

    /**
     * Parses result.businesses. Each element is passed directly to BusinessBasic.onParseJson
     * rather than through ReflectionFactory.create, so signature_dishes and location are always
     * parsed for it.
     */
    public static class BusinessesBasic extends Bean {
        private static final long serialVersionUID = -3774504362518084816L;
        public ArrayList<BusinessBasic> businessesBasic = new ArrayList<BusinessBasic>();

        @Override
        protected void onParseJson(JSONObject result) throws Exception {
            JSONArray bussinessesArray = result.getJSONObject("result").getJSONArray("businesses");
            for (int i = 0; i < bussinessesArray.length(); i++) {
                JSONObject obj = bussinessesArray.getJSONObject(i);
                BusinessBasic basic = new BusinessBasic();
                basic.onParseJson(obj);
                businessesBasic.add(basic);
            }
        }
    }

    /**
     * Parses a full business from result.business_detail. The inherited fields come from its
     * business_basic child, and the counts, states and nested lists come from the detail object
     * itself.
     */
    public static class Business extends BusinessBasic {
        private static final long serialVersionUID = -5021256846502626912L;
        public int diaries_count;
        public ArrayList<Diaries.DiaryBasic> diaries = new ArrayList<Diaries.DiaryBasic>();
        public ArrayList<Comments.Comment> comments = new ArrayList<Comments.Comment>();
        public ArrayList<Users.UserBasic> like_users = new ArrayList<Users.UserBasic>();
        public int like_state;
        public int want_state;
        public int visit_state;
        @Override
        protected void onParseJson(JSONObject object) throws Exception {
            JSONObject jsonObject = object.getJSONObject("result").getJSONObject("business_detail");
            // The basic part is parsed first, and it requires signature_dishes and location inside
            // business_basic. Only after that are the detail object's own keys applied to this.
            super.onParseJson(jsonObject.getJSONObject("business_basic"));
            ReflectionFactory.fillProperty(jsonObject, this);
            JSONArray commentsArray = jsonObject.getJSONArray("comments");
            for (int i = 0; i < commentsArray.length(); i++) {
                Comments.Comment comment = new Comments.Comment();
                JSONObject commentObj = commentsArray.getJSONObject(i);
                comment.onParseJson(commentObj);
                comments.add(comment);
            }
            JSONArray diariesArray = jsonObject.getJSONArray("diaries");
            for (int i = 0; i < diariesArray.length(); i++) {
                // Each entry is built as a full Diaries.Diary and stored in the DiaryBasic-typed
                // list.
                Diaries.Diary diary = new Diaries.Diary();
                JSONObject obj = diariesArray.getJSONObject(i);
                diary.onParseJson(obj);
                diaries.add(diary);
            }
            // like_users is optional and skipped when absent. By contrast, comments and diaries
            // are read with getJSONArray, which throws when either is missing.
            if (jsonObject.has("like_users")) {
                JSONArray likeUsersArray = jsonObject.getJSONArray("like_users");
                for (int i = 0; i < likeUsersArray.length(); i++) {
                    Users.UserBasic user = (Users.UserBasic) ReflectionFactory.create(likeUsersArray.getJSONObject(i), Users.UserBasic.class);
                    like_users.add(user);
                }
            }
        }

    }

    public static class BusinessBasic extends Bean {
        private static final long serialVersionUID = -5151394772644133754L;
        public Location location;
        public String image_url;
        public String description;
        public int cost;
        public int comments_count;
        public int distance;
        public int wants_count;
        public int visits_count;
        public int likes_count;
        public int friends_likes_count;
        public String telephone;
        public ArrayList<String> signature_dishes = new ArrayList<String>();

        @Override
        protected void onParseJson(JSONObject object) throws Exception {
            // After the reflective fill, signature_dishes must be an array of objects, each with a
            // "name". For example, [{"name":"A"},{"name":"B"}] adds "A" and "B", appending to
            // whatever the list already holds.
            ReflectionFactory.fillProperty(object, this);
            JSONArray signatureDishesArray = object.getJSONArray("signature_dishes");
            for (int i = 0; i < signatureDishesArray.length(); i++) {
                signature_dishes.add(signatureDishesArray.getJSONObject(i).getString("name"));
            }
            // A fresh Location replaces any earlier one, and the "location" key is required.
            location = new Location();
            location.onParseJson(object.getJSONObject("location"));
        }

        /**
         * Copies only the basic summary fields into bean. location and signature_dishes are
         * assigned by reference, so both beans then share the same Location and list, and a change
         * through one is seen through the other.
         */
        public void cloneTo(BusinessBasic bean) {
            bean.location = location;
            bean.telephone = telephone;
            bean.image_url = image_url;
            bean.description = description;
            bean.cost = cost;
            bean.comments_count = comments_count;
            bean.distance = distance;
            bean.signature_dishes = signature_dishes;
            bean.wants_count = wants_count;
            bean.visits_count = visits_count;
            bean.likes_count = likes_count;
            bean.friends_likes_count = friends_likes_count;
        }

    }

    public static class Location extends Bean {
        private static final long serialVersionUID = -1438848111545653907L;
        public ArrayList<BusinessDish> dishes = new ArrayList<BusinessDish>();
        public String service;
        public String city_name;
        public String taste;
        public String address;
        public double lon;
        public double lat;
        public double baidu_lon;
        public double baidu_lat;
        public String city_id;
        public String name;
        public String atmosphere;
        public int id;

        /**
         * A baidu value of exactly 0 counts as absent. For example, baidu_lat 0 with lat 31.2
         * returns 31.2, and baidu_lat 31.3 returns 31.3. getLon follows the same rule.
         */
        public double getLat() {
            return (baidu_lat == 0) ? lat : baidu_lat;
        }

        public double getLon() {
            return (baidu_lon == 0) ? lon : baidu_lon;
        }

        @Override
        protected void onParseJson(JSONObject result) throws Exception {
            // Tries to descend into result.location. If "result" exists but "location" does not,
            // result is left pointing at the inner result object. If "result" is missing, the
            // object passed in is used unchanged.
            try {
                result = result.getJSONObject("result");
                result = result.getJSONObject("location");
            } catch (Exception e) {
            }
            ReflectionFactory.fillProperty(result, this);
            // dishes is optional; each dish is built by ReflectionFactory.create and appended.
            if (result.has("dishes")) {
                JSONArray dishesArray = result.getJSONArray("dishes");
                for (int i = 0; i < dishesArray.length(); i++) {
                    BusinessDish dish = (BusinessDish) ReflectionFactory.create(dishesArray.getJSONObject(i), BusinessDish.class);
                    dishes.add(dish);
                }
            }
        }

    }

    public static class BusinessDish extends Bean {
        private static final long serialVersionUID = -6795682167228047561L;

        public String name;
        public String cost;
        public int id;
    }

}
