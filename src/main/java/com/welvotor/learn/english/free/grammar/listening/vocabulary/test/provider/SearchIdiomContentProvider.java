/*
 * Serves idiom search results from the local greenDAO database to the Android search framework
 * through a read-only ContentProvider. The UriMatcher is built when the instance is constructed
 * and maps the suggestion path, "idiom" and "idioms/<number>" to codes. query picks a SQL
 * statement by code, wraps the first selection argument in % wildcards for a substring LIKE match,
 * and returns the raw Cursor. getType, insert, delete and update all throw
 * UnsupportedOperationException.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.App;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.DaoSession;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.IdiomDao;

import org.greenrobot.greendao.database.Database;

public class SearchIdiomContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.welvotor.learn.english.free.grammar.listening.vocabulary.test.provider.SearchIdiomContentProvider";
    /**
     * The "idiom" path of this URI is the pattern registered for SEARCH_IDIOM.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/idiom");
    private static final int SUGGESTIONS_IDIOM = 1;
    private static final int SEARCH_IDIOM = 2;
    private static final int GET_IDIOM = 3;
    /**
     * Field initialisers run when the object is constructed, so the matcher exists before onCreate
     * or query is called.
     */
    UriMatcher mUriMatcher = buildUriMatcher();
    DaoSession daoSession;

    private UriMatcher buildUriMatcher() {
            Log.v("search", "Created");
            UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

            matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGESTIONS_IDIOM);
            matcher.addURI(AUTHORITY, "idiom", SEARCH_IDIOM);
            // "#" matches only a numeric segment, so "idioms/42" maps to GET_IDIOM while
            // "idioms/abc" gives NO_MATCH.
            matcher.addURI(AUTHORITY, "idioms"+"/#", GET_IDIOM);
            return matcher;
    }

    @Override
    public boolean onCreate() {
        Log.v("search", "Created");
        // The cast needs getContext() to be the App instance, or it throws ClassCastException.
        daoSession = ((App) getContext()).getDaoSession();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Log.v("search", selectionArgs[0] + "uri "+uri.toString());
        Cursor cursor = null;
        daoSession = ((App) getContext()).getDaoSession();
        Database db = daoSession.getDatabase();

        // For a URI matching neither search case, cursor stays null and null is returned.
        switch (mUriMatcher.match(uri)) {
            case SUGGESTIONS_IDIOM: {
                // Example: a typed "go" becomes "%go%", which matches "let go" and "going". It is
                // bound as a parameter, so a % or _ the user types also acts as a wildcard.
                String[] likeArgs = new String[] {"%" + selectionArgs[0] + "%"};
                selectionArgs[0] = "%"+selectionArgs[0]+"%";
                // The aliases give the columns the names the search framework reads: the idiom
                // text as both text_1 and icon_1, and the id as intent data id, which becomes the
                // intent data when a suggestion is picked.
                cursor = db.rawQuery("Select " +
                        IdiomDao.Properties.Id.columnName + ", " +
                        IdiomDao.Properties.Idiom.columnName + " as " +
                        SearchManager.SUGGEST_COLUMN_TEXT_1 + ", " +
                        IdiomDao.Properties.Idiom.columnName +" as " +
                        SearchManager.SUGGEST_COLUMN_ICON_1 + ", " +
                        IdiomDao.Properties.Id.columnName + " as " +
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID + " from IDIOM where " +
                        IdiomDao.Properties.Idiom.columnName+" like ?", likeArgs);
                // moveToFirst only serves the log line. It leaves the cursor on row 0 when there
                // are results.
                if (cursor.moveToFirst())
                    Log.v("search result", cursor.getString(0));
                break;
            }
            case SEARCH_IDIOM: {
                String[] likeArgs = new String[] {"%" + selectionArgs[0] + "%"};
                selectionArgs[0] = "%"+selectionArgs[0]+"%";
                // Unaliased columns for the app's own result list: id, idiom text, like count and
                // liked flag.
                cursor = db.rawQuery("Select " +
                        IdiomDao.Properties.Id.columnName + ", " +
                        IdiomDao.Properties.Idiom.columnName + ", " +
                        IdiomDao.Properties.Numb_liked.columnName + ", " +
                        IdiomDao.Properties.Liked.columnName + " from IDIOM where " +
                        IdiomDao.Properties.Idiom.columnName+" like ?", likeArgs);
                if (cursor.moveToFirst())
                    Log.v("search result", cursor.getString(0));
                break;
            }
            case GET_IDIOM:
                uri.getLastPathSegment();
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
