/*
 * Static configuration shared by the app: API endpoints for grammar, listening, picture-vocabulary
 * and idiom content, media folder URLs, AdMob unit IDs and a few ad timing values.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test;

public class AppConfig {
    public static final Long TIME_AD=4000l;
    public static final Long HIDE_AD=1l;
    /**
     * Not final, so it can be changed at runtime. GrammarLessonActivity appends "/lesson/{id}" to
     * fetch a lesson and "/vote?id=…&vote=…" to send a vote.
     */
    public static String SERVER_LINK="http://lessons.example/apiv1/api/grammar";
    public static String SERVER_LISTENING_LINK="http://lessons.example/apiv1/api/listening";
    public static final String SERVER_AUDIO="http://api.lessons.example/audio/";

    public static final String KEY_ADMOD_BANNER = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static final String KEY_ADMOD_POPUP = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";

    public static final boolean IS_PRO = true;

    public static String SERVER_PICVOC_LINK = "http://lessons.example/apiv1/api/picvoc";
    public static final String SERVER_PICVOC_IMAGE_FOLDER = "http://api.lessons.example/image/picvoc/";
    public static final String SERVER_PICVOC_AUDIO_FOLDER = "http://api.lessons.example/audio/picvoc/";

    public static String SERVER_IDIOM_LINK="http://lessons.example/apiv1/api/idiom";
    /**
     * A key string, not a value; it is used to look up stored data under this name.
     */
    public static final String ClickAd = "lastclickad";
    public static final Boolean isPro = false;

    public static final int POPUP_WAITING_TIME = 25;

}
