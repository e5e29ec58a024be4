package com.braralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.braralin.live.LiveCase;
import com.braralin.stubs.SplashApi;

import org.junit.Test;
import org.robolectric.Robolectric;


/** The language chosen on a first start: the splash's dialogs, then the player's menu and settings, read in it. */
public class LanguageTest extends LiveCase {
    @Test
    public void frenchReadsInFrench() throws Exception {
        firstStart(2, new String[]{"Mise à jour disponible", "Version 7.4 est disponible.", "Mettre à jour", "Plus tard"},
                new String[]{"Saisissez le code du compte", "Annuler"},
                "TV en direct|VOD|Replay|Mosaïque|Applications|Paramètres|Redémarrer|Quitter|",
                "Compte|Paramètres du lecteur|Gestion des chaînes|Gestion du verrouillage|Paramètres Android|Informations|");
    }

    @Test
    public void arabicReadsInArabic() throws Exception {
        firstStart(0, new String[]{"يتوفر تحديث", "الإصدار 7.4 متوفر.", "التحديث الآن", "لاحقًا"},
                new String[]{"أدخل رمز الحساب", "حسنًا", "إلغاء"},
                "البث المباشر|الفيديو عند الطلب|إعادة المشاهدة|العرض المتعدد|التطبيقات|الإعدادات|إعادة التشغيل|خروج|",
                "الحساب|إعدادات المشغل|إدارة القنوات|إدارة القفل|إعدادات أندرويد|معلومات|");
    }

    /**
     * Starts the app as the launcher does with nothing stored, picks the language dialog's item, lets the
     * update wait, enters a granted account code and starts the player the splash asks for.
     */
    private void firstStart(int language, String[] update, String[] entry, String menu, String settings) throws Exception {
        SplashApi.grant("1234");
        servers.api.object("update").addProperty("versionCode", 74);
        servers.api.object("update").addProperty("versionName", "7.4");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        chooseItem(dialogWith("Select Language"), language);
        click(reads(update), DialogInterface.BUTTON_NEGATIVE);
        enter(reads(entry), "1234");
        start(playerIntent(splash));
        openMenu();
        assertEquals(menu, rows(R.id.mainmenu));
        clickRow(R.id.mainmenu, 5);
        assertEquals(settings, rows(R.id.settingsMenu));
    }

    /** The dialog titled with the first text, once it shows, holding the other texts too. */
    private static Dialog reads(String... texts) throws Exception {
        Dialog dialog = dialogWith(texts[0]);
        for (String text : texts) assertTrue(dialogText(dialog), dialogText(dialog).contains(text));
        return dialog;
    }
}
