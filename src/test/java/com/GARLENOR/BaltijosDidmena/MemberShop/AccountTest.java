/*
 * Drives the login, registration, password reminder, confirmation link, profile, address and
 * invite screens through Robolectric, calling their button handlers directly and checking dialogs,
 * started intents and the basket's login flag. Each test starts from AppHost.fresh(), and after
 * each call that reaches the API the tests call AppHost.settle() before asserting. dialog() both
 * reads and dismisses the latest alert, so a following check sees only a new one. Screens started
 * by another screen are taken with AppHost.follow, and activity results are handed back by hand
 * with receiveResult.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.Address.AddressActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Address.AddressListActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Login.ForgotPasswordActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Login.LoginActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Login.RegisterActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Profile.UserProfileActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Registration.ConfirmationActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Share.InviteFriendActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The account jobs run as a user runs them, against the shop's replacement API.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Called before every test, so each test starts from the state AppHost.fresh sets up
        // rather than from what the previous test left.
        AppHost.fresh();
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no alert is showing, so a test can assert that none appeared; otherwise it
     * presses the positive button and settles, so a handler such as RegisterActivity's finish()
     * has run before the caller asserts.
     */
    private static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        String message = shadowOf(d).getMessage().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        return message;
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Every check of whether a login took effect in these tests goes through this flag on the
     * application's basket.
     */
    private static boolean loggedIn() {
        return ((MemberApplication) RuntimeEnvironment.getApplication()).getBasket().loggedIn;
    }

    // Login from the sales list's drawer (for a result) and from a plain start.
    @Test
    public void loginReturnsToCallerOrOpensSalesList() {
        DiscountsActivity sales = AppHost.open(AppHost.resolve(null));
        assertTrue(shown(sales, R.id.btnLogin));
        assertFalse(shown(sales, R.id.btnOrders));
        sales.btnLoginPressed(sales.findViewById(R.id.btnLogin));
        LoginActivity login = (LoginActivity) AppHost.follow(sales);
        // Marking the sales list as caller makes the login screen act as one started for a result:
        // the assertions expect RESULT_OK, finishing and no new screen.
        shadowOf(login).setCallingActivity(sales.getComponentName());
        type(login, R.id.editEmail, "member@example.com");
        type(login, R.id.editPassword, "secret");
        login.btnLoginPressed(null);
        AppHost.settle();
        assertTrue(loggedIn());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Opened with no caller, a successful login must start the sales list, now showing orders
        // and logout instead of login.
        login = AppHost.open(intent(LoginActivity.class));
        type(login, R.id.editEmail, "member@example.com");
        type(login, R.id.editPassword, "secret");
        login.btnLoginPressed(null);
        AppHost.settle();
        Activity main = AppHost.follow(login);
        assertTrue(main instanceof DiscountsActivity);
        assertTrue(shown(main, R.id.btnOrders));
        assertTrue(shown(main, R.id.btnLogout));
        assertFalse(shown(main, R.id.btnLogin));
    }

    // Wrong password, unknown email and an empty password: the server refuses, the screen stays.
    @Test
    public void wrongCredentialsStayOnLogin() {
        String[][] tries = {{"member@example.com", "wrong"}, {"nobody@example.com", "secret"}, {"member@example.com", ""}};
        for (String[] credentials : tries) {
            // Each try opens a new login screen, so a finished screen or dismissed dialog from the
            // previous try cannot affect the next.
            LoginActivity login = AppHost.open(intent(LoginActivity.class));
            type(login, R.id.editEmail, credentials[0]);
            type(login, R.id.editPassword, credentials[1]);
            login.btnLoginPressed(null);
            AppHost.settle();
            assertEquals(str(R.string.login_wrong_credentials), dialog());
            assertFalse(login.isFinishing());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(loggedIn());
        }
        // a login that fails on its way writes the password to no log
        System.setProperty("api.domain", System.getProperty("api.domain") + "no/");
        AppHost.login("member@example.com", "secret");
        // Every captured log line is searched, whatever its level, so any log that carries the
        // password fails the test.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("secret")));
    }

    /**
     * Fills all five text fields and the terms box, then presses register and settles; the caller
     * reads the dialog. Making one value bad per call lets each case fail on a single check.
     */
    private static RegisterActivity registerForm(String email, String password, String password2, boolean terms) {
        RegisterActivity register = AppHost.open(intent(RegisterActivity.class));
        type(register, R.id.editName, "Ольга");
        type(register, R.id.editSurname, "Иванова");
        type(register, R.id.editEmail, email);
        type(register, R.id.editPassword, password);
        type(register, R.id.editPassword2, password2);
        ((CheckBox) register.findViewById(R.id.checkTerms)).setChecked(terms);
        register.btnRegisterPressed(null);
        AppHost.settle();
        return register;
    }

    @Test
    public void registerCreatesAccount() {
        // The completion dialog's OK must finish the screen, and the new account must then log in.
        RegisterActivity register = registerForm("olga@example.com", "olga123", "olga123", true);
        assertEquals(str(R.string.profile_register_complete_msg), dialog());
        assertTrue(register.isFinishing());
        AppHost.login("olga@example.com", "olga123");
        assertTrue(loggedIn());
    }

    // Each failed check shows its message and sends nothing: the account never comes to be.
    @Test
    public void registerChecksForm() {
        // Cases follow the order of RegisterActivity's checks; an empty email trips the
        // empty-fields check before the email pattern is tried.
        registerForm("", "olga123", "olga123", true);
        assertEquals(str(R.string.profile_left_empty_fields), dialog());
        registerForm("olga@", "olga123", "olga123", true);
        assertEquals(str(R.string.profile_invalid_email), dialog());
        registerForm("olga@example.com", "olga123", "olga124", true);
        assertEquals(str(R.string.profile_invalid_password), dialog());
        registerForm("olga@example.com", "olga123", "olga123", false);
        assertEquals(str(R.string.profile_not_agreed), dialog());
        // Had any of the four forms been sent, this login would succeed; the wrong-credentials
        // message shows none was.
        AppHost.login("olga@example.com", "olga123");
        assertEquals(str(R.string.login_wrong_credentials), dialog());
    }

    @Test
    public void forgotPasswordAnswersByEmail() {
        // One screen serves both tries: the known email takes the success path, the unknown one
        // the failure message.
        ForgotPasswordActivity forgot = AppHost.open(intent(ForgotPasswordActivity.class));
        type(forgot, R.id.editEmail, "member@example.com");
        forgot.btnRemindPassPressed(null);
        AppHost.settle();
        assertEquals(str(R.string.remind_password_sent), dialog());
        type(forgot, R.id.editEmail, "nobody@example.com");
        forgot.btnRemindPassPressed(null);
        AppHost.settle();
        assertEquals(str(R.string.remind_password_email_wrong), dialog());
    }

    // The link of the mail that registering sends confirms once: the sales list loads; the same
    // link again, or with a wrong key, gets the server's error.
    @Test
    public void confirmationLinkConfirmsRegistration() {
        // Standard output is captured only while registering, because the confirmation mail is
        // looked for in it; finally restores the stream even if registering throws.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(log, true));
        try {
            registerForm("olga@example.com", "olga123", "olga123", true);
        } finally {
            System.setOut(out);
        }
        dialog();
        // Takes the first https link on the mail line for this address; \S+ stops the link at the
        // next whitespace.
        java.util.regex.Matcher mail = java.util.regex.Pattern.compile("\\[mail\\] to olga@example.com: .* (https://\\S+)").matcher(log.toString());
        assertTrue(mail.find());
        String link = mail.group(1);

        // The screen opened from the link must start the confirmation screen, which toasts
        // success, shows no dialog and lists a sale title.
        Activity confirm = AppHost.follow(AppHost.open(AppHost.resolve(link)));
        assertTrue(confirm instanceof ConfirmationActivity);
        assertEquals(str(R.string.registration_confirmation_success), ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        assertTrue(AppHost.texts(confirm.getWindow().getDecorView()).contains("Посуда для кухни"));

        // replaceAll swaps everything from uid= to the end, so the second try carries a wrong key;
        // both must show the server's error text.
        for (String again : new String[] {link, link.replaceAll("uid=.*", "uid=wrong-key")}) {
            AppHost.follow(AppHost.open(AppHost.resolve(again)));
            assertEquals("Спасылка пацвярджэння няправільная або ўжо выкарыстана.", dialog());
        }
    }

    @Test
    public void profileShowsAndSaves() {
        AppHost.login();
        UserProfileActivity profile = AppHost.open(intent(UserProfileActivity.class));
        assertEquals("Иван", text(profile, R.id.editName));
        assertEquals("Петров", text(profile, R.id.editSurname));
        assertEquals("+375291234567", text(profile, R.id.editPhone));
        assertEquals("member@example.com", text(profile, R.id.editEmail));
        type(profile, R.id.editSurname, "Сидоров");
        type(profile, R.id.editPhone, "+375290000000");
        // btnBuyPressed is the profile's save handler; reopening the screen afterwards shows the
        // change outlived this screen's fields.
        profile.btnBuyPressed(null);
        AppHost.settle();
        assertEquals(str(R.string.profile_saved), dialog());
        profile = AppHost.open(intent(UserProfileActivity.class));
        assertEquals("Сидоров", text(profile, R.id.editSurname));
        assertEquals("+375290000000", text(profile, R.id.editPhone));
    }

    // An empty field is refused and nothing changes; logged out, login opens.
    @Test
    public void profileRefusesEmptyFieldAndNeedsLogin() {
        UserProfileActivity profile = AppHost.open(intent(UserProfileActivity.class));
        // Logged out, opening the profile must start the login screen at once.
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        AppHost.login();
        profile = AppHost.open(intent(UserProfileActivity.class));
        type(profile, R.id.editName, "");
        profile.btnBuyPressed(null);
        AppHost.settle();
        assertEquals(str(R.string.profile_left_empty_fields), dialog());
        // A newly opened profile still shows the old name, so the refused save changed nothing.
        assertEquals("Иван", text(AppHost.open(intent(UserProfileActivity.class)), R.id.editName));
    }

    private static List<String> rows(Activity list) {
        return AppHost.texts(list.findViewById(R.id.listView));
    }

    private static AddressListActivity addressList(UserProfileActivity profile) {
        profile.btnAddressPressed(null);
        return (AddressListActivity) AppHost.follow(profile);
    }

    private static void fillAddress(Activity form, String street) {
        type(form, R.id.editName, "Иван");
        type(form, R.id.editSurName, "Петров");
        type(form, R.id.editStreet, street);
        type(form, R.id.editHouse, "7");
        type(form, R.id.editPostCode, "220040");
        type(form, R.id.editCity, "Минск");
        type(form, R.id.editPhone, "+375291112233");
    }

    /**
     * Takes the request the list sent, then hands the form's result code and intent back by hand,
     * as Robolectric does not pass results between activities on its own.
     */
    private static void saveAndReturn(AddressListActivity list, AddressActivity form) {
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        form.btnBuyPressed(null);
        AppHost.settle();
        assertTrue(form.isFinishing());
        shadowOf(list).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        AppHost.settle();
    }

    // New address from the menu, then an edit of a tapped address; both reach the server.
    @Test
    public void addressesAddAndEdit() {
        AppHost.login();
        AddressListActivity list = addressList(AppHost.open(intent(UserProfileActivity.class)));
        // The account starts with three addresses, one of which is the address edited later.
        assertEquals(3, list.listView.getCount());
        assertTrue(rows(list).contains("пр. Независимости 50"));

        shadowOf(list).clickMenuItem(R.id.btnNewAddress);
        AddressActivity form = (AddressActivity) AppHost.follow(list);
        assertEquals("", text(form, R.id.editStreet));
        fillAddress(form, "ул. Новая");
        saveAndReturn(list, form);
        assertEquals(4, list.listView.getCount());
        assertTrue(rows(list).contains("ул. Новая 7"));

        // The row's index in rows(list) is passed as both position and id of the click.
        int work = rows(list).indexOf("пр. Независимости 50");
        list.listView.performItemClick(list.listView.getChildAt(work), work, work);
        form = (AddressActivity) AppHost.follow(list);
        assertEquals("220005", text(form, R.id.editPostCode));
        type(form, R.id.editStreet, "пр. Победителей");
        saveAndReturn(list, form);
        // Still four rows after the edit: the address was changed in place, not added.
        assertEquals(4, list.listView.getCount());
        assertTrue(rows(list).contains("пр. Победителей 50"));
        assertFalse(rows(list).contains("пр. Независимости 50"));
    }

    @Test
    public void addressRefusesEmptyField() {
        AppHost.login();
        AddressListActivity list = addressList(AppHost.open(intent(UserProfileActivity.class)));
        shadowOf(list).clickMenuItem(R.id.btnNewAddress);
        AddressActivity form = (AddressActivity) AppHost.follow(list);
        fillAddress(form, "");
        form.btnBuyPressed(null);
        AppHost.settle();
        assertEquals(str(R.string.profile_left_empty_fields), dialog());
        assertFalse(form.isFinishing());
        // A list reopened from its own intent still has three rows, so the refused address was not
        // saved.
        assertEquals(3, AppHost.<AddressListActivity>open(list.getIntent()).listView.getCount());
    }

    // The server's text and link go to a share chooser; logged out, login opens instead.
    @Test
    public void inviteSharesTextAndLink() {
        // Logged out, the invite button must start login instead of sharing.
        InviteFriendActivity invite = AppHost.open(intent(InviteFriendActivity.class));
        invite.inviteFriendPressed(null);
        AppHost.settle();
        assertEquals(LoginActivity.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());

        AppHost.login();
        invite = AppHost.open(intent(InviteFriendActivity.class));
        invite.inviteFriendPressed(null);
        AppHost.settle();
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT, so type and text are
        // checked on that inner intent.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Invitation text and link are joined by CR LF, and the link carries the member's
        // affiliate id.
        assertEquals("Далучайся да клуба распродажаў! \r\nhttps://www.shop.example/index.php?cl=register&affid=u-member",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
