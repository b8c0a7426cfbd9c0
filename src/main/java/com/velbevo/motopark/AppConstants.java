/*
 * Holds app-wide constants: a latitude/longitude box given by two corners, and two enums that map
 * fixed integer codes to values, each with a reverse lookup.
 */
package com.velbevo.motopark;

import com.google.android.gms.maps.model.LatLng;

public class AppConstants {

    /**
     * Together with northEastBound, this spans latitude 22.15386 to 22.571162 and longitude
     * 113.772769 to 114.458408.
     */
    public static final LatLng southWestBound = new LatLng(22.15386, 113.772769); //south west
    public static final LatLng northEastBound = new LatLng(22.571162, 114.458408); // north east

    public enum ResultCode {
        KEY_NONE(0),
        KEY_SUCCESS(1),
        KEY_ERROR(2),
        KEY_LOGIN_FAIL(3),
        KEY_ALL_FIELD_REQUIRED(4),
        KEY_USERNAME_DUPLICATE(5),
        KEY_TIMEOUT(6),
        KEY_PASSWORD_WRONG(7),
        KEY_EMAIL_DUPLICATE(8);

        private int code;

        ResultCode(int code) {
            this.code = code;
        }

        /**
         * Linear scan over the values; an unknown code such as 9 returns null, so callers must
         * handle null.
         */
        public static ResultCode fromCode(int code) {
            for (ResultCode k:
                ResultCode.values()){
                if (k.code == code)
                    return k;
            }
            return null;
        }


    }


    public static enum PlaceType {
        MCS_ID(1),
        PCS_ID(2),
        PETROL_ID(3),
        MCP_ID(4),
        PCP_ID(5),
        SPEEDING_CAMERA_ID(6);


        private int id;

        PlaceType(int id){
            this.id = id;
        }

        /**
         * Same scan as ResultCode.fromCode: ids 1 to 6 map to the six constants, and any other id
         * returns null.
         */
        public static PlaceType fromId(int id) {
            for (PlaceType r:
                    PlaceType.values()) {
                if (r.id == id)
                    return r;
            }
            return null;
        }

        public int getId() {
            return id;
        }
    }
}
