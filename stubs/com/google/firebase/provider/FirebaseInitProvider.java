// Stand-in for Firebase's FirebaseInitProvider (firebase-common): the real Firebase libraries talk
// to Google's servers, which no machine here can reach. As the real one, this ContentProvider is
// created at app start (it needs a <provider> entry in the manifest: android:name
// "com.google.firebase.provider.FirebaseInitProvider", android:authorities
// "com.driver.valuetech.driver_qimam.firebaseinitprovider", android:exported "false") and records
// the application context with FirebaseApp.initializeApp. It serves no data.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

public class FirebaseInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        FirebaseApp.initializeApp(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
