package com.welreto.triary.util;

public class ClassifyUtil {

    /**
     * One area (continent) as AreaAdapter shows it: the name on the button, the id in its tag.
     */
    public static class AreaItem {
        private String mAreaId;
        private String mAreaName;

        public AreaItem(String areaId, String areaName) {
            mAreaId = areaId;
            mAreaName = areaName;
        }

        public String getAreaName() {
            return mAreaName;
        }

        public String getAreaId() {
            return mAreaId;
        }
    }
}
