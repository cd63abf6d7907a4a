/*
 * Defines the user models shared by these beans. UserBasic holds the common profile fields, User
 * adds more counts and details, and UsersBasic parses result.users entries into UserBasic, copying
 * relationship from beside each user object. Equality and hashing use only user_id, so lists and
 * sets treat two beans with the same id as the same user.
 */
package com.cyveren.yummydiary.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Users extends Bean {

    private static final long serialVersionUID = -930524106966139089L;

    public ArrayList<User> users = new ArrayList<Users.User>();

    /**
     * Extends UserBasic, so it inherits the id-only equals and hashCode and can be the target of
     * cloneTo.
     */
    public static class User extends UserBasic {

        private static final long serialVersionUID = -8628256895994708444L;

        public int favorites_count;
        public String user_large_photo;
        public int locations_count;
        public int favor_locations_count;
        public int footprints_count;
        public String introduction;
        public int recipes_count;
        public String mobile;
        public int favor_diaries_count;
    }

    public static class UserBasic extends Bean {

        private static final long serialVersionUID = 7019325299134730160L;

        public int following_count;
        public String user_cover;
        public String user_photo;
        public String location;
        public int user_id;
        public String nick;
        public int followers_count;
        public int diaries_count;
        public int verified;
        public int point;
        public String phone_contact_name;
        public String weibo_nick;
        public String qzone_nick;
        public String qq_weibo_nick;
        /**
         * Starts at -1, which remains when no relationship is supplied; the list parsers in these
         * beans overwrite it.
         */
        public int relationship = -1;
        public String cnCharactName;
        public String cnFullCharactName;
        public boolean isCommonUse;

        /**
         * Copies only the fields assigned below into the target. point, the three *_nick fields,
         * cnFullCharactName, isCommonUse and every User-only field keep whatever the target
         * already had.
         */
        public void cloneTo(User user) {
            user.user_id = user_id;
            user.nick = nick;
            user.user_photo = user_photo;
            user.followers_count = followers_count;
            user.following_count = following_count;
            user.location = location;
            user.diaries_count = diaries_count;
            user.relationship = relationship;
            user.user_cover = user_cover;
            user.verified = verified;
            user.phone_contact_name = phone_contact_name;
            user.cnCharactName = cnCharactName;
        }

        @Override
        public boolean equals(Object o) {
            // Any UserBasic with the same user_id is equal, User included, whatever else differs.
            // For example, two beans with id 5 and different nick values compare equal.
            if (o instanceof UserBasic) {
                UserBasic anthor = (UserBasic) o;
                return anthor.user_id == user_id;
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Returns user_id itself, so beans that are equal under equals also hash alike.
            return user_id;
        }
    }

    public static class UsersBasic extends Bean {

        private static final long serialVersionUID = 8875915514644206227L;

        public ArrayList<UserBasic> users = new ArrayList<Users.UserBasic>();

        @Override
        protected void onParseJson(JSONObject result) throws Exception {
            JSONArray arrays = result.getJSONObject("result").getJSONArray("users");
            for (int i = 0; i < arrays.length(); i++) {
                JSONObject obj = arrays.getJSONObject(i);
                UserBasic userBean = new UserBasic();
                ReflectionFactory.fillProperty(obj.getJSONObject("user"), userBean);
                // relationship is read from the entry, not from the nested user object.
                userBean.relationship = obj.getInt("relationship");
                users.add(userBean);
            }
        }

    }

}
