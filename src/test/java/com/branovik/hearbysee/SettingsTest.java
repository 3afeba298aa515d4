/*
 * Checks the settings screens built from PreferenceFragments. These are the main list with its
 * summaries and routes, the advanced screen with flagged-off entries removed, the about screen,
 * the profile screen that loads, edits and uploads through the backend, and the linked language
 * and voice lists of the speech and iflytek screens. `shown` and `click` are the shared steps:
 * each preference click is followed by idling the main looper, and each fragment lookup by
 * flushing pending transactions. The fragment read is then the one the last click put in
 * android.R.id.content.
 */
package com.branovik.hearbysee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.branovik.hearbysee.settings.AboutSettingsFragment;
import com.branovik.hearbysee.settings.AdvanceSettingsFragment;
import com.branovik.hearbysee.settings.AzureActivity;
import com.branovik.hearbysee.settings.IflytekActivity;
import com.branovik.hearbysee.settings.MyInfoActivity;
import com.branovik.hearbysee.settings.SettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SettingsTest extends AppTest {
    /**
     * Idles the looper and executes pending fragment transactions before the lookup. Without this,
     * the lookup could return the fragment from before the last navigation.
     */
    private static PreferenceFragment shown(Activity activity) {
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(PreferenceFragment fragment, String key) {
        // performClick with the preference screen runs the preference's click handling as a tap
        // would, including starting activities or replacing fragments.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainScreenOpensTheEngineAdvancedAndAboutScreens() {
        // Accessory type "2" is stored before the activity starts, so its summary shows the
        // matching label.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_accessory_type", "2").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment main = shown(settings);
        assertEquals("Bluetooth glasses", main.findPreference("key_accessory_type").getSummary());
        // The list offers only the types the service runs.
        assertEquals(List.of("1", "2", "4", "5"), List.of(((ListPreference) main.findPreference("key_accessory_type")).getEntryValues()));
        assertEquals("Azure", main.findPreference("key_speech_engine").getSummary());

        click(main, "key_speech_engine_config");
        assertEquals(AzureActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        ((ListPreference) main.findPreference("key_speech_engine")).setValue("2");
        click(main, "key_speech_engine_config");
        assertEquals(IflytekActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        click(main, "key_advance_settings");
        PreferenceFragment advanced = shown(settings);
        assertTrue(advanced instanceof AdvanceSettingsFragment);
        // What the feature flags switch off is gone.
        assertNull(advanced.findPreference("key_touch_area"));
        assertNull(advanced.findPreference("key_adv_settings_debug_group"));
        assertTrue(advanced.findPreference("key_tts_output_device").isEnabled());

        // Back pops the advanced fragment and returns to the main list, where key_about is then
        // clicked.
        settings.onBackPressed();
        click(shown(settings), "key_about");
        assertTrue(shown(settings) instanceof AboutSettingsFragment);
    }

    /** The profile's picture and its three fields, as the screen shows them. */
    private static ViewGroup profile(MyInfoActivity activity) {
        // The first child of the content view holds the profile. Its children 0 to 3 are the
        // picture and the nickname, email and phone fields, and the field indexes below rely on
        // this order.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String field(MyInfoActivity activity, int index) {
        return ((TextView) profile(activity).getChildAt(index)).getText().toString();
    }

    @Test
    public void profileShowsSavesAndUploadsWhatTheBackendKeeps() throws Exception {
        signIn();
        // Seeds the backend's user record with profile fields and a picture URL that can't be
        // fetched. The text loads but the picture fails.
        services.users.put("qq-user", new JSONObject().put("userNickname", "Qiu").put("userEmail", "qiu@example.com").put("userPhone", "5550100")
                .put("userImage", "http://127.0.0.1:9/picture.png"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(shown(settings), "key_my_info");
        Intent opened = shadowOf(settings).getNextStartedActivity();
        // MyInfoActivity is built from the exact intent the settings screen started, so it
        // receives whatever extras that intent carries.
        ActivityController<MyInfoActivity> controller = Robolectric.buildActivity(MyInfoActivity.class, opened).setup();
        MyInfoActivity first = controller.get();
        // The email field being filled shows that the backend answer has been applied to the view.
        idleUntil(() -> field(first, 2).equals("qiu@example.com"));
        assertEquals(List.of("Qiu", "qiu@example.com", "5550100"), List.of(field(first, 1), field(first, 2), field(first, 3)));
        // A picture that can't be fetched is said so.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.hint_request_fail)));

        ((TextView) profile(first).getChildAt(3)).setText("5550199");
        // An 8 by 6 red bitmap is the camera result. Its width and red centre pixel tell it apart
        // from the 96-pixel-wide placeholder later.
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Camera permission is granted beforehand so choosing the camera item goes on to the
        // capture request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        profile(first).getChildAt(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Selects the camera item through the popup's own listener, then returns an
        // ACTION_IMAGE_CAPTURE result with the bitmap in the data extra. That result starts the
        // picture upload.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_camera));
        shadowOf(first).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, new Intent().putExtra("data", photo));
        idleUntil(() -> services.requests.contains("/hearbysee/v1/updateImage"));
        // Destroying the activity sends the profile update, so the wait for updateUserInfo comes
        // after it.
        controller.pause().stop().destroy();
        idleUntil(() -> services.requests.contains("/hearbysee/v1/updateUserInfo"));

        // A second instance from the same intent reads back what the backend kept: the edited
        // phone number and the uploaded picture.
        MyInfoActivity again = Robolectric.buildActivity(MyInfoActivity.class, opened).setup().get();
        ImageView picture = (ImageView) profile(again).getChildAt(0);
        // The picture shown first is the placeholder (96 pixels wide), then the one uploaded.
        idleUntil(() -> field(again, 3).equals("5550199") && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 8);
        assertEquals("5550199", field(again, 3));
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(8, shown.getWidth());
        // Pixel (4, 3) lies in the middle of the 8 by 6 bitmap and must still be red after the
        // upload and reload.
        assertEquals(Color.RED, shown.getPixel(4, 3));
    }

    @Test
    public void speechScreenLinksItsLanguagesAndOffersTheirVoices() {
        PreferenceFragment speech = shown(Robolectric.buildActivity(AzureActivity.class).setup().get());
        ListPreference recognition = (ListPreference) speech.findPreference("key_speech_recognition_language");
        ListPreference speaker = (ListPreference) speech.findPreference("key_azure_tts_speaker");
        assertTrue(speaker.getEntryValues()[0].toString().contains("zh-CN"));
        // The translation list starts with the no-translate entry.
        assertEquals(app.getString(R.string.language_no_translate),
                ((ListPreference) speech.findPreference("key_speech_translation_language")).getEntries()[0]);

        // Calls the recognition language's change listener directly. It sets the text translation
        // language to the same value and narrows the speaker list to en-US voices, and the stored
        // speaker follows.
        recognition.getOnPreferenceChangeListener().onPreferenceChange(recognition, "11");
        assertEquals("11", ((ListPreference) speech.findPreference("key_text_translation_language")).getValue());
        for (CharSequence voice : speaker.getEntryValues()) {
            assertTrue(voice.toString().contains("en-US"));
        }
        assertTrue(AppPreferences.getAzureTtsSpeaker(app).contains("en-US"));
    }

    @Test
    public void iflytekAccentOnlyForMandarin() {
        PreferenceFragment iflytek = shown(Robolectric.buildActivity(IflytekActivity.class).setup().get());
        assertTrue(iflytek.findPreference("key_iflytek_accent_language").isEnabled());
        ListPreference language = (ListPreference) iflytek.findPreference("key_iflytek_recognition_language");
        // The accent preference starts enabled and is disabled once the recognition language
        // changes to en_us.
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "en_us");
        assertFalse(iflytek.findPreference("key_iflytek_accent_language").isEnabled());
    }
}
