/*
 * Lists the relative endpoint paths of the travel web API, one per resource, plus numeric
 * access-level codes. Each path has no leading slash and ends with one, so it can go straight
 * after a PropertyDefine base address and take a further segment after it.
 */
package com.welreto.triary.property;

public class PropertyWebService {
    /**
     * For example, the first PropertyDefine base followed by this path gives the user service
     * address on the www host over plain http.
     */
    public static final String WEB_API_USER_DEFINE = "travelapi/User.svc/";
    public static final String WEB_API_CONTINENT_DEFINE = "travelapi/continent.svc/";
    public static final String WEB_API_COUNTRY_DEFINE = "travelapi/country.svc/";
    public static final String WEB_API_GOOGLE_PLACE_DEFINE = "travelapi/GooglePlace.svc/";
    public static final String WEB_API_VISITED_PLACE_DEFINE = "travelapi/VisitedPlace.svc/";
    public static final String WEB_API_WANNA_VISIT_PLACE_DEFINE = "travelapi/WannaVisitPlace.svc/";
    public static final String WEB_API_PLACE_DEFINE = "travelapi/Place.svc/";
    public static final String WEB_API_UPLOAD_DEFINE = "travelapi/Upload.svc/";
    public static final String WEB_API_TOUR_DEFINE = "travelapi/Tour.svc/";
    public static final String WEB_API_PARAGRAPH_DEFINE = "travelapi/Paragraph.svc/";
    public static final String WEB_API_TOUR_COMMENT_DEFINE = "travelapi/TourComment.svc/";
    public static final String WEB_API_TOUR_LIKE_DEFINE = "travelapi/TourLike.svc/";
    public static final String WEB_API_PARAGRAPH_COMMENT_DEFINE = "travelapi/ParagraphComment.svc/";
    public static final String WEB_API_PARAGRAPH_LIKE_DEFINE = "travelapi/ParagraphLike.svc/";
    public static final String WEB_API_BILLBOARD_DEFINE = "travelapi/Billboard.svc/";
    public static final String WEB_API_FLIGHT_DEFINE = "travelapi/Flight.svc/";
    public static final String WEB_API_PLACE_TIP_DEFINE = "travelapi/PlaceTip.svc/";

    /**
     * Codes run from 0 to 3, with 0 meaning unset. Openness rises with the code, the reverse of
     * the PropertyDefine.ACCESS_LEVEL labels, so code 3 (public) matches label index 0 and code 1
     * (private) matches index 2.
     */
    public static final int ACCESS_LEVEL_UNDEF = 0;
    public static final int ACCESS_LEVEL_PRIVATE = 1;
    public static final int ACCESS_LEVEL_FRIEND = 2;
    public static final int ACCESS_LEVEL_PUBLIC = 3;

}
