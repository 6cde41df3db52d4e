package shopapi;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the shop's back end behind its mobile JSON API, which cannot be reached here:
 * catalogue, accounts, baskets with reservations, vouchers, checkout and orders, kept in memory
 * and seeded from shop-data.json. ShopServer puts it on HTTP.
 */
class Shop {
    static final String[] ADDRESS_FIELDS = {"oxfname", "oxlname", "oxstreet", "oxstreetnr", "oxzip", "oxcity", "oxcountryid", "oxfon"};
    /** Transaction states of an order paid online that still wait for a (new) payment. */
    static final List<String> NOT_PAID = Arrays.asList("NOT_FINISHED", "PAYMENT ERROR", "CANCELED");
    /** Actions that answer 300 without a session. */
    static final Set<String> ACCOUNT_ROUTES = new LinkedHashSet<>(Arrays.asList(
            "users/profile", "users/save_address", "users/save_new_address", "users/get_all_address",
            "users/get_account_orders", "users/recommend_friend", "UserBasket/get_basket_items",
            "UserBasket/add_to_basket", "UserBasket/update_basket_item", "UserBasket/renew_basket_time",
            "UserBasket/set_delivery_info", "UserBasket/get_delivery_methods", "UserBasket/set_delivery_method",
            "UserBasket/set_payment_method", "UserBasket/add_voucher", "UserBasket/remove_voucher",
            "UserBasket/confirm_order", "UserBasket/order_info", "AppPayment/get_available_methods"));

    final JSONObject data;
    final String base;
    final String currency;
    final Map<String, JSONObject> nodes = new HashMap<>();      // sale or category id -> node
    final Map<String, JSONObject> parentNode = new HashMap<>(); // category id -> node above it
    final Map<String, JSONObject> items = new HashMap<>();      // item oxid -> item
    final Map<String, JSONObject> articles = new HashMap<>();   // item or variant oxid -> itself
    final Map<String, JSONObject> itemOf = new HashMap<>();     // item or variant oxid -> item
    final List<Account> accounts = new ArrayList<>();
    final Map<String, String> pushTokens = new LinkedHashMap<>(); // token -> account email or ""
    int lastOrderNr;

    static class Account {
        String id, email, password, confirmKey;
        boolean confirmed;
        JSONObject addresses;                           // key -> address, "oxuser" the account's own
        List<JSONObject> orders = new ArrayList<>();    // newest first
        Basket basket = new Basket();
    }

    static class Basket {
        List<JSONObject> lines = new ArrayList<>();     // {oxid: basket index, art: article oxid, qty}
        Map<String, JSONObject> vouchers = new LinkedHashMap<>();
        long expiresAt;
        JSONObject info;                                // delivery info
        String delivery, payment, message;
    }

    /**
     * Indexes the seed data; sale end and start times count from now.
     */
    Shop(JSONObject data, String base) throws JSONException {
        this.data = data;
        this.base = base;
        currency = data.getString("currency");
        long now = System.currentTimeMillis();
        for (JSONObject it : list(data.getJSONArray("items"))) {
            items.put(it.getString("oxid"), it);
            articles.put(it.getString("oxid"), it);
            itemOf.put(it.getString("oxid"), it);
            for (JSONObject v : list(it.optJSONArray("variants"))) {
                articles.put(v.getString("oxid"), v);
                itemOf.put(v.getString("oxid"), it);
            }
        }
        for (String kind : new String[] {"sales", "occasional"}) {
            for (JSONObject sale : list(data.getJSONArray(kind))) {
                sale.put("ends", now + (long) (sale.getDouble("endsInHours") * 3600000));
                index(sale, null);
            }
        }
        for (JSONObject sale : list(data.getJSONArray("upcoming"))) {
            sale.put("starts", now + (long) (sale.getDouble("startsInHours") * 3600000));
        }
        for (JSONObject a : list(data.getJSONArray("accounts"))) {
            Account acc = new Account();
            acc.id = a.getString("id");
            acc.email = a.getString("email");
            acc.password = a.getString("password");
            acc.confirmed = a.optBoolean("confirmed");
            acc.confirmKey = a.optString("confirmKey", null);
            acc.addresses = a.getJSONObject("addresses");
            accounts.add(acc);
            // seed orders are listed newest first
            for (JSONObject o : list(a.optJSONArray("orders"))) {
                Basket b = new Basket();
                for (JSONObject l : list(o.getJSONArray("items"))) {
                    b.lines.add(new JSONObject().put("oxid", newId()).put("art", l.getString("oxid")).put("qty", l.getInt("quantity")));
                }
                b.delivery = o.getString("delivery");
                b.payment = o.getString("payment");
                JSONObject own = acc.addresses.getJSONObject("oxuser");
                b.info = new JSONObject().put("fname", own.getString("oxaddress__oxfname"))
                        .put("lname", own.getString("oxaddress__oxlname")).put("comment", "").put("address", "oxuser");
                long time = now - o.getLong("daysAgo") * 86400000L;
                acc.orders.add(makeOrder(b, o.getString("orderid"), o.getString("ordernr"), o.getString("state"), time, ""));
                lastOrderNr = Math.max(lastOrderNr, o.getInt("ordernr"));
            }
        }
    }

    void index(JSONObject node, JSONObject parent) throws JSONException {
        nodes.put(node.getString("id"), node);
        if (parent != null) {
            parentNode.put(node.getString("id"), parent);
        }
        for (JSONObject c : list(node.optJSONArray("categories"))) {
            index(c, node);
        }
    }

    /**
     * Answers one API action, or null when there is no such action. The account is null without
     * a session.
     */
    JSONObject api(String route, Map<String, String> p, Account acc) throws JSONException {
        String lang = p.containsKey("lang") ? p.get("lang") : "";
        switch (route) {
            case "users/get_shop_currency":
                return reply(100, entities(currency));
            case "users/register":
                return register(p, lang);
            case "user/registration-confirmation":
                return confirmRegistration(p.get("uid"), lang);
            case "users/remind_password":
                return remindPassword(p.get("email"), lang);
            case "users/set_push_token":
                String token = p.containsKey("token") ? p.get("token").trim() : "";
                if (token.isEmpty()) {
                    return reply(499, text("no_token", lang));
                }
                pushTokens.put(token, acc == null ? "" : acc.email);
                System.out.println("[push] token " + token + " registered" + (acc == null ? "" : " for " + acc.email));
                return reply(100, "");
            case "users/get_faq_page":
                // for members only, as the drawer shows it
                return acc == null ? reply(300, text("login_required", lang)) : reply(100, new JSONObject().put("text", text("faq", lang)));
            case "users/get_about_page":
                return reply(100, new JSONObject().put("text", text("about", lang)));
            case "users/get_rules_page":
                return reply(100, new JSONObject().put("text", text("rules", lang)));
            case "users/get_shipping_page":
                // with an id, the page of that top teaser
                String id = p.containsKey("id") ? p.get("id") : "";
                Object page = id.isEmpty() ? data.getJSONObject("texts").get("shipping") : data.getJSONObject("ttsPages").opt(id);
                return page == null ? reply(499, text("unknown_page", lang)) : reply(100, new JSONObject().put("text", tr(page, lang)));
            case "Users/get_top_tts":
                return reply(100, new JSONObject().put("text", topTts(lang)));
            case "categories/get_sales_list":
                return reply(100, sales("sales", lang));
            case "categories/get_occasional_sales_list":
                return reply(100, sales("occasional", lang));
            case "categories/get_upcoming_sales_list":
                return reply(100, upcoming(lang));
            case "categories/get_products":
                return products(p, lang);
            case "products/get_product":
                JSONObject item = items.get(p.get("oxid"));
                return item == null ? reply(499, text("unknown_product", lang)) : reply(100, product(item, lang));
            case "products/get_size_table":
                String table = sizeTable(p.get("cnid"), items.get(p.get("oxid")), lang);
                return table == null ? reply(499, text("no_size_table", lang)) : reply(100, new JSONObject().put("text", table));
        }
        if (!ACCOUNT_ROUTES.contains(route)) {
            return null;
        }
        if (acc == null) {
            return reply(300, text("login_required", lang));
        }
        Basket b = acc.basket;
        expire(b);
        switch (route) {
            case "users/profile":
                JSONObject own = acc.addresses.getJSONObject("oxuser");
                return reply(100, new JSONObject().put("oxuser__oxid", acc.id).put("oxuser__oxusername", acc.email)
                        .put("oxuser__oxfname", own.getString("oxaddress__oxfname"))
                        .put("oxuser__oxlname", own.getString("oxaddress__oxlname"))
                        .put("oxuser__oxfon", own.getString("oxaddress__oxfon")));
            case "users/save_address":
                // "oxuser" is the account's own name, surname, phone and address
                JSONObject address = acc.addresses.optJSONObject(p.containsKey("oxid") ? p.get("oxid") : "");
                if (address == null) {
                    return reply(499, text("unknown_address", lang));
                }
                fillAddress(address, p);
                return reply(100, address);
            case "users/save_new_address":
                JSONObject created = new JSONObject();
                for (String f : ADDRESS_FIELDS) {
                    created.put("oxaddress__" + f, "");
                }
                fillAddress(created, p);
                for (String f : ADDRESS_FIELDS) {
                    if (!f.equals("oxcountryid") && created.getString("oxaddress__" + f).trim().isEmpty()) {
                        return reply(499, text("fill_all_fields", lang));
                    }
                }
                String key = newId();
                acc.addresses.put(key, created);
                return reply(100, new JSONObject().put("oxid", key));
            case "users/get_all_address":
                return reply(100, acc.addresses);
            case "users/get_account_orders":
                JSONArray orders = new JSONArray();
                for (JSONObject o : acc.orders) {
                    orders.put(orderJson(o, lang));
                }
                return reply(100, new JSONObject().put("orders", orders));
            case "users/recommend_friend":
                return reply(100, new JSONObject().put("text", text("recommend", lang))
                        .put("url", "https://" + data.getString("webHost") + "/index.php?cl=register&affid=" + acc.id));
            case "UserBasket/get_basket_items":
                return reply(100, basketJson(b, lang, true));
            case "UserBasket/add_to_basket":
                return addToBasket(b, p, lang);
            case "UserBasket/update_basket_item":
                return updateBasketItem(b, p, lang);
            case "UserBasket/renew_basket_time":
                if (b.lines.isEmpty()) {
                    return reply(499, text("basket_empty", lang));
                }
                b.expiresAt = System.currentTimeMillis() + data.getLong("reservationSeconds") * 1000;
                return reply(100, basketJson(b, lang, false));
            case "UserBasket/set_delivery_info":
                return setDeliveryInfo(acc, p, lang);
            case "UserBasket/get_delivery_methods":
                JSONArray methods = new JSONArray();
                for (JSONObject d : list(data.getJSONArray("deliveries"))) {
                    methods.put(deliveryJson(d, totals(b)[0], lang));
                }
                return reply(100, new JSONObject().put("delivery_methods", methods));
            case "UserBasket/set_delivery_method":
                return setDeliveryMethod(b, p, lang);
            case "UserBasket/set_payment_method":
                JSONObject payment = find("payments", p.get("oxid"));
                if (payment == null) {
                    return reply(400, "PAYMENT_ID_NOT_CORRECT");
                }
                // a payment may be limited to some delivery methods
                JSONArray only = payment.optJSONArray("deliveries");
                boolean allowed = only == null;
                for (int i = 0; only != null && i < only.length(); i++) {
                    allowed |= only.getString(i).equals(b.delivery);
                }
                if (b.delivery == null || !allowed) {
                    return reply(400, "PAYMENT_NOT_VALID");
                }
                b.payment = payment.getString("oxid");
                return reply(100, "");
            case "UserBasket/add_voucher":
                return addVoucher(b, p.containsKey("voucherNr") ? p.get("voucherNr").trim() : "", lang);
            case "UserBasket/remove_voucher":
                if (b.vouchers.remove(p.get("voucherId")) == null) {
                    return reply(499, text("voucher_not_in_basket", lang));
                }
                return reply(100, basketJson(b, lang, false));
            case "UserBasket/confirm_order":
                return confirmOrder(acc, lang);
            case "UserBasket/order_info":
                JSONObject order = null;
                for (JSONObject o : acc.orders) {
                    if (o.getString("orderid").equals(p.get("orderid"))) {
                        order = o;
                    }
                }
                if (order == null) {
                    return reply(499, text("unknown_order", lang));
                }
                return reply(100, new JSONObject().put("orderid", order.getString("orderid"))
                        .put("ordernr", order.getString("ordernr")).put("oxtransstatus", order.getString("oxtransstatus")));
            case "AppPayment/get_available_methods":
                JSONArray payments = new JSONArray();
                for (JSONObject m : list(data.getJSONArray("payments"))) {
                    payments.put(new JSONObject().put("oxid", m.getString("oxid")).put("title", tr(m.get("title"), lang))
                            .put("addPaymentSum", money(cents(m.get("fee")))).put("img", pic("payment-" + m.getString("oxid"))));
                }
                return reply(100, payments);
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts

    Account account(String email) {
        for (Account a : accounts) {
            if (email != null && a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    /**
     * 301 unknown email, 302 wrong password, 350 logged in with the registration not yet
     * confirmed, 100 logged in.
     */
    JSONObject authenticate(String email, String password, String lang) throws JSONException {
        Account a = account(email);
        if (a == null) {
            return reply(301, text("unknown_email", lang));
        }
        if (!a.password.equals(password)) {
            return reply(302, text("wrong_password", lang));
        }
        return reply(a.confirmed ? 100 : 350, new JSONObject().put("oxid", a.id).put("email", a.email));
    }

    /**
     * Creates an unconfirmed account and writes the confirmation mail to the log.
     */
    JSONObject register(Map<String, String> p, String lang) throws JSONException {
        String[] values = new String[4];
        String[] names = {"name", "surname", "email", "password"};
        for (int i = 0; i < 4; i++) {
            values[i] = p.containsKey(names[i]) ? p.get(names[i]).trim() : "";
            if (values[i].isEmpty()) {
                return reply(499, text("fill_all_fields", lang));
            }
        }
        if (!values[2].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return reply(499, text("wrong_email", lang));
        }
        if (values[3].length() < 6) {
            return reply(499, text("short_password", lang));
        }
        if (account(values[2]) != null) {
            return reply(499, text("email_exists", lang));
        }
        Account a = new Account();
        a.id = newId();
        a.email = values[2];
        a.password = values[3];
        a.confirmKey = newId();
        a.addresses = new JSONObject();
        JSONObject own = new JSONObject();
        for (String f : ADDRESS_FIELDS) {
            own.put("oxaddress__" + f, "");
        }
        a.addresses.put("oxuser", own.put("oxaddress__oxfname", values[0]).put("oxaddress__oxlname", values[1]));
        accounts.add(a);
        mail(a.email, text("confirm_mail", lang) + " https://" + data.getString("webHost")
                + "/index.php?cl=register&fnc=confirmRegistration&uid=" + a.confirmKey);
        return reply(100, text("registered", lang));
    }

    /**
     * A key confirms its account once.
     */
    JSONObject confirmRegistration(String key, String lang) throws JSONException {
        for (Account a : accounts) {
            if (key != null && key.equals(a.confirmKey)) {
                a.confirmed = true;
                a.confirmKey = null;
                return reply(100, text("confirmed", lang));
            }
        }
        return reply(499, text("unknown_key", lang));
    }

    JSONObject remindPassword(String email, String lang) throws JSONException {
        Account a = account(email);
        if (a == null) {
            return reply(499, text("unknown_email", lang));
        }
        mail(a.email, text("reminder_mail", lang) + " https://" + data.getString("webHost") + "/index.php?cl=forgotpwd&uid=" + newId());
        return reply(100, text("reminder_sent", lang));
    }

    /**
     * The shop's mails go to the log.
     */
    static void mail(String to, String body) {
        System.out.println("[mail] to " + to + ": " + body);
    }

    static void fillAddress(JSONObject address, Map<String, String> p) throws JSONException {
        for (String f : ADDRESS_FIELDS) {
            String value = p.get("oxaddress[oxaddress__" + f + "]");
            if (value != null) {
                address.put("oxaddress__" + f, value);
            }
        }
    }

    // ---------------------------------------------------------------- catalogue

    JSONArray sales(String kind, String lang) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject sale : list(data.getJSONArray(kind))) {
            if (sale.getLong("ends") > System.currentTimeMillis()) {
                result.put(nodeJson(sale, lang));
            }
        }
        return result;
    }

    /**
     * A sale (it has an end time) or one of its categories, with the categories below it.
     */
    JSONObject nodeJson(JSONObject node, String lang) throws JSONException {
        String id = node.getString("id");
        JSONObject o = new JSONObject().put("sOxid", id).put("sTitle", esc(tr(node.get("title"), lang)))
                .put("oxnfqshowcustomlinks", node.optInt("customLinks"))
                .put("nfqshowstandardsizetable", sizeTable(id, null, lang) != null ? 1 : 0)
                .put("filter", filter(node, lang));
        if (node.has("ends")) {
            o.put("sDisId", id).put("rootCat", id).put("mob_img", pic("sale-" + id))
                    .put("oxactiveto", date(node.getLong("ends"))).put("nfqexpressdelivery", node.optInt("express"));
        }
        JSONArray subs = new JSONArray();
        for (JSONObject c : list(node.optJSONArray("categories"))) {
            subs.put(nodeJson(c, lang));
        }
        return o.put("aSubCats", subs);
    }

    /**
     * The variants on sale in a category and below it, as {variants title: [titles]}; an empty
     * array when none of its items has variants.
     */
    Object filter(JSONObject node, String lang) throws JSONException {
        Set<String> titles = new LinkedHashSet<>();
        String name = null;
        for (JSONObject it : itemsBelow(node)) {
            for (JSONObject v : list(it.optJSONArray("variants"))) {
                titles.add(v.getString("title"));
                name = tr(it.get("variantsTitle"), lang);
            }
        }
        return name == null ? new JSONArray() : new JSONObject().put(name, new JSONArray(titles));
    }

    List<JSONObject> itemsBelow(JSONObject node) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        JSONArray ids = node.optJSONArray("items");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            result.add(items.get(ids.getString(i)));
        }
        for (JSONObject c : list(node.optJSONArray("categories"))) {
            result.addAll(itemsBelow(c));
        }
        return result;
    }

    /**
     * Items of a category and below it, from "from", at most "count".
     */
    JSONObject products(Map<String, String> p, String lang) throws JSONException {
        JSONObject node = nodes.get(p.get("oxid"));
        if (node == null) {
            return reply(499, text("unknown_category", lang));
        }
        List<JSONObject> all = itemsBelow(node);
        int from = p.containsKey("from") ? Integer.parseInt(p.get("from")) : 0;
        int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : all.size();
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, from); i < all.size() && i < from + count; i++) {
            page.put(listItem(all.get(i), lang));
        }
        return reply(100, page);
    }

    JSONArray upcoming(String lang) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject sale : list(data.getJSONArray("upcoming"))) {
            String id = sale.getString("id");
            // the app decodes these descriptions once, then shows them as HTML
            StringBuilder announce = new StringBuilder("<p>" + esc(tr(sale.get("announce"), lang)) + "</p>");
            for (int i = 1; i <= sale.optInt("pictures"); i++) {
                announce.append("<img src=\"").append(pic("teaser-" + id + "-" + i)).append("\" />");
            }
            result.put(new JSONObject().put("sDisId", id).put("sTitle", esc(tr(sale.get("title"), lang)))
                    .put("mob_img", pic("sale-" + id)).put("oxactivefrom", date(sale.getLong("starts")))
                    .put("nfqexpressdelivery", sale.optInt("express"))
                    .put("nfq_announce_desc", esc(announce.toString()))
                    .put("catDescription", esc("<p>" + esc(tr(sale.get("description"), lang)) + "</p>")));
        }
        return result;
    }

    String topTts(String lang) throws JSONException {
        StringBuilder html = new StringBuilder("<div class=\"tts\">");
        for (JSONObject link : list(data.getJSONArray("tts"))) {
            html.append("<a href=\"").append(link.getString("href")).append("\">")
                    .append(esc(tr(link.get("text"), lang))).append("</a><br/>");
        }
        return html.append("</div>").toString();
    }

    /**
     * The item's own size table, else the nearest one of the category or the categories above it.
     */
    String sizeTable(String categoryId, JSONObject item, String lang) throws JSONException {
        if (item != null && item.has("sizeTable")) {
            return tr(item.get("sizeTable"), lang);
        }
        for (JSONObject n = nodes.get(categoryId); n != null; n = parentNode.get(n.getString("id"))) {
            if (n.has("sizeTable")) {
                return tr(n.get("sizeTable"), lang);
            }
        }
        return null;
    }

    /**
     * An item as the items list shows it; "variants" lists the titles of its variants.
     */
    JSONObject listItem(JSONObject it, String lang) throws JSONException {
        String oxid = it.getString("oxid");
        int[] stock = stockOf(it);
        JSONObject o = new JSONObject().put("oxid", oxid).put("oxtitle", esc(tr(it.get("title"), lang)))
                .put("oxshortdesc", esc(tr(it.get("short"), lang)))
                .put("oxfprice", money(cents(it.get("price"))) + " " + currency)
                .put("oximg", pic("item-" + oxid + "-1")).put("stock_flag", stockFlag(stock[0], stock[1]));
        if (it.has("oldPrice")) {
            o.put("oxftprice", money(cents(it.get("oldPrice"))) + " " + currency);
        }
        StringBuilder titles = new StringBuilder();
        for (JSONObject v : list(it.optJSONArray("variants"))) {
            titles.append(titles.length() > 0 ? "," : "").append(v.getString("title"));
        }
        if (titles.length() > 0) {
            o.put("variants", titles.toString());
        }
        if (it.has("deltime")) {
            o.put("oxdeltime", esc(tr(it.get("deltime"), lang)));
        }
        return o;
    }

    /**
     * An item with its details, variants (keyed by oxid) and pictures.
     */
    JSONObject product(JSONObject it, String lang) throws JSONException {
        String oxid = it.getString("oxid");
        JSONObject o = listItem(it, lang).put("artnum", it.getString("artnum")).put("oxlongdesc", tr(it.get("long"), lang))
                .put("variants_title", esc(tr(it.opt("variantsTitle"), lang))).put("stock_count", stockOf(it)[1]);
        o.remove("variants");
        JSONObject variants = new JSONObject();
        for (JSONObject v : list(it.optJSONArray("variants"))) {
            int free = Math.max(0, available(v));
            JSONObject j = new JSONObject().put("oxid", v.getString("oxid")).put("title", v.getString("title"))
                    .put("price", money(price(v))).put("stock_flag", stockFlag(v.optInt("stock"), free))
                    .put("stock_count", free).put("oxapp_order", variants.length() + 1);
            // a variant without its own prices has the item's
            Object oldPrice = v.has("oldPrice") ? v.get("oldPrice") : it.opt("oldPrice");
            if (oldPrice != null) {
                j.put("old_price", money(cents(oldPrice)) + " " + currency);
            }
            variants.put(v.getString("oxid"), j);
        }
        if (variants.length() > 0) {
            o.put("variants", variants);
        }
        JSONObject zoom = new JSONObject();
        JSONObject icons = new JSONObject();
        for (int i = 1; i <= it.optInt("pictures", 1); i++) {
            zoom.put("" + i, new JSONObject().put("id", i).put("file", pic("item-" + oxid + "-" + i + "-zoom")));
            icons.put("" + i, pic("item-" + oxid + "-" + i + "-icon"));
        }
        return o.put("oxpics", new JSONObject().put("ActPic", pic("item-" + oxid + "-1")).put("ActPicID", 1)
                .put("ZoomPic", it.optBoolean("zoom", true)).put("ZoomPics", zoom).put("Icons", icons));
    }

    // ---------------------------------------------------------------- stock and baskets

    /**
     * Units of an article (an item without variants, or a variant) not sold and not held in any
     * basket; "reserved" in the data stands for other shoppers' baskets.
     */
    int available(JSONObject article) throws JSONException {
        int held = 0;
        for (Account a : accounts) {
            expire(a.basket);
            for (JSONObject l : a.basket.lines) {
                if (l.getString("art").equals(article.getString("oxid"))) {
                    held += l.getInt("qty");
                }
            }
        }
        return article.optInt("stock") - article.optInt("reserved") - held;
    }

    /**
     * {units in stock, units free} of an item, summed over its variants.
     */
    int[] stockOf(JSONObject it) throws JSONException {
        List<JSONObject> variants = list(it.optJSONArray("variants"));
        if (variants.isEmpty()) {
            return new int[] {it.optInt("stock"), Math.max(0, available(it))};
        }
        int[] sum = new int[2];
        for (JSONObject v : variants) {
            sum[0] += v.optInt("stock");
            sum[1] += Math.max(0, available(v));
        }
        return sum;
    }

    /**
     * As the app reads stock_flag: -1 sold out, 0 reserved (what is left sits in baskets), 1 to 3
     * units left, 4 more.
     */
    static int stockFlag(int stock, int free) {
        return stock <= 0 ? -1 : Math.min(free, 4);
    }

    long price(JSONObject article) throws JSONException {
        return cents(article.has("price") ? article.get("price") : itemOf.get(article.getString("oxid")).get("price"));
    }

    /**
     * Empties a basket whose reservation has run out and keeps a message for the next basket
     * reply.
     */
    void expire(Basket b) {
        if (!b.lines.isEmpty() && System.currentTimeMillis() >= b.expiresAt) {
            b.lines.clear();
            b.vouchers.clear();
            b.message = "reservation_ended";
        }
    }

    JSONObject addToBasket(Basket b, Map<String, String> p, String lang) throws JSONException {
        JSONObject article = articles.get(p.get("oxid"));
        if (article == null || !itemOf.get(article.getString("oxid")).optBoolean("active", true)) {
            return reply(402, "");
        }
        // an item with variants is bought as one of them
        if (article.has("variants") || !article.optBoolean("buyable", true) || price(article) <= 0) {
            return reply(403, "");
        }
        int quantity = quantity(p);
        if (quantity < 1) {
            return reply(499, text("wrong_quantity", lang));
        }
        if (quantity > available(article)) {
            return reply(401, "");
        }
        if (b.lines.isEmpty()) {
            // the reservation starts with the first item
            b.expiresAt = System.currentTimeMillis() + data.getLong("reservationSeconds") * 1000;
        }
        JSONObject line = null;
        for (JSONObject l : b.lines) {
            if (l.getString("art").equals(article.getString("oxid"))) {
                line = l;
            }
        }
        if (line == null) {
            b.lines.add(new JSONObject().put("oxid", newId()).put("art", article.getString("oxid")).put("qty", quantity));
        } else {
            line.put("qty", line.getInt("qty") + quantity);
        }
        return reply(100, basketJson(b, lang, false));
    }

    /**
     * Quantity 0 removes the line.
     */
    JSONObject updateBasketItem(Basket b, Map<String, String> p, String lang) throws JSONException {
        JSONObject line = null;
        for (JSONObject l : b.lines) {
            if (l.getString("oxid").equals(p.get("bindex")) || !p.containsKey("bindex") && l.getString("art").equals(p.get("oxid"))) {
                line = l;
            }
        }
        int quantity = quantity(p);
        if (line == null) {
            return reply(499, text("not_in_basket", lang));
        }
        if (quantity < 0) {
            return reply(499, text("wrong_quantity", lang));
        }
        if (quantity - line.getInt("qty") > available(articles.get(line.getString("art")))) {
            return reply(401, "");
        }
        if (quantity == 0) {
            b.lines.remove(line);
            if (b.lines.isEmpty()) {
                b.vouchers.clear();
            }
        } else {
            line.put("qty", quantity);
        }
        return reply(100, basketJson(b, lang, false));
    }

    static int quantity(Map<String, String> p) {
        try {
            return Integer.parseInt(p.get("quantity").trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * {items, vouchers, delivery, payment fee, total} of a basket in cents.
     */
    long[] totals(Basket b) throws JSONException {
        long sum = 0;
        for (JSONObject l : b.lines) {
            sum += price(articles.get(l.getString("art"))) * l.getInt("qty");
        }
        long discount = 0;
        for (JSONObject v : b.vouchers.values()) {
            discount += cents(v.get("discount"));
        }
        discount = Math.min(discount, sum);
        JSONObject delivery = find("deliveries", b.delivery);
        long deliveryCost = delivery == null ? 0 : deliveryCost(delivery, sum);
        JSONObject payment = find("payments", b.payment);
        long fee = payment == null ? 0 : cents(payment.get("fee"));
        return new long[] {sum, discount, deliveryCost, fee, sum - discount + deliveryCost + fee};
    }

    long deliveryCost(JSONObject delivery, long itemsSum) throws JSONException {
        return delivery.has("freeFrom") && itemsSum >= cents(delivery.get("freeFrom")) ? 0 : cents(delivery.get("price"));
    }

    /**
     * The basket as the app reads it. Only get_basket_items hands out (and clears) the message.
     */
    JSONObject basketJson(Basket b, String lang, boolean withMessage) throws JSONException {
        JSONArray lines = new JSONArray();
        for (JSONObject l : b.lines) {
            JSONObject article = articles.get(l.getString("art"));
            JSONObject item = itemOf.get(article.getString("oxid"));
            JSONObject o = new JSONObject().put("oxid", l.getString("oxid")).put("article_oxid", item.getString("oxid"));
            if (article != item) {
                o.put("variant_oxid", article.getString("oxid"));
            }
            lines.put(o.put("quantity", l.getInt("qty")).put("dprice", money(price(article)))
                    .put("title", tr(item.get("title"), lang)).put("artnum", item.getString("artnum")));
        }
        JSONObject vouchers = new JSONObject();
        for (Map.Entry<String, JSONObject> v : b.vouchers.entrySet()) {
            vouchers.put(v.getKey(), new JSONObject().put("sVoucherNr", v.getValue().getString("code"))
                    .put("fVoucherdiscount", money(cents(v.getValue().get("discount")))));
        }
        long[] t = totals(b);
        long vat = data.getLong("vatPercent");
        long left = b.lines.isEmpty() ? 0 : Math.max(0, (b.expiresAt - System.currentTimeMillis() + 999) / 1000);
        String message = withMessage && b.message != null ? text(b.message, lang) : "";
        if (withMessage) {
            b.message = null;
        }
        return new JSONObject().put("items", lines).put("basketPrice", money(t[0])).put("vouchers", vouchers)
                .put("deliveryPrice", money(t[2])).put("totalBasketPrice", money(t[4])).put("dprice", money(t[4]))
                .put("dVAT", money(Math.round(t[4] * vat / (100.0 + vat)))).put("ddeliverycost", money(t[2]))
                .put("reservationTime", left).put("iPsBasketReservationRenew", data.getInt("renewThresholdSeconds"))
                .put("showMessage", message);
    }

    JSONObject addVoucher(Basket b, String code, String lang) throws JSONException {
        JSONObject voucher = null;
        for (JSONObject v : list(data.getJSONArray("vouchers"))) {
            if (v.getString("code").equalsIgnoreCase(code)) {
                voucher = v;
            }
        }
        String error = voucher == null ? "voucher_unknown" : voucher.optBoolean("used") ? "voucher_used"
                : b.vouchers.containsKey(voucher.getString("id")) ? "voucher_in_basket" : b.lines.isEmpty() ? "basket_empty" : null;
        if (error != null) {
            return reply(600, new JSONArray().put(text(error, lang)));
        }
        b.vouchers.put(voucher.getString("id"), voucher);
        return reply(100, basketJson(b, lang, false));
    }

    // ---------------------------------------------------------------- checkout and orders

    /**
     * Checks the phone and the chosen address's post code, then keeps the details for the order.
     */
    JSONObject setDeliveryInfo(Account acc, Map<String, String> p, String lang) throws JSONException {
        String fname = p.containsKey("oxuserinfo[fname]") ? p.get("oxuserinfo[fname]").trim() : "";
        String lname = p.containsKey("oxuserinfo[lname]") ? p.get("oxuserinfo[lname]").trim() : "";
        String phone = p.containsKey("oxuserinfo[fon]") ? p.get("oxuserinfo[fon]").replaceAll("[\\s()-]", "") : "";
        String addressKey = p.containsKey("oxaddressid") ? p.get("oxaddressid") : "oxuser";
        if (fname.isEmpty() || lname.isEmpty()) {
            return reply(499, text("fill_name", lang));
        }
        if (!phone.matches(data.getString("phonePattern"))) {
            return reply(400, "USER_PHONE_ERROR1");
        }
        JSONObject address = acc.addresses.optJSONObject(addressKey);
        if (address == null) {
            return reply(499, text("unknown_address", lang));
        }
        if (!address.getString("oxaddress__oxzip").trim().matches(data.getString("zipPattern"))) {
            return reply(400, "USER_ZIP_ERROR1");
        }
        acc.basket.info = new JSONObject().put("fname", fname).put("lname", lname).put("fon", phone)
                .put("comment", p.containsKey("oxuserinfo[comment]") ? p.get("oxuserinfo[comment]") : "").put("address", addressKey);
        return reply(100, "");
    }

    JSONObject deliveryJson(JSONObject d, long itemsSum, String lang) throws JSONException {
        JSONArray selects = d.has("select") ? d.getJSONArray("select") : new JSONArray();
        JSONObject o = new JSONObject().put("oxid", d.getString("oxid")).put("title", tr(d.get("title"), lang))
                .put("delivery_time_title", esc(tr(d.get("time"), lang) + ", " + money(deliveryCost(d, itemsSum)) + " " + currency))
                .put("img", pic("delivery-" + d.getString("oxid"))).put("hasSelects", selects.length()).put("select", selects)
                .put("showTextAfterSelection", d.has("showText") ? 1 : 0);
        if (d.has("showText")) {
            o.put("showTextAfterSelection_selectIndex", d.getJSONObject("showText").getInt("select"))
                    .put("showTextAfterSelection_field", d.getJSONObject("showText").getString("field"));
        }
        if (d.has("minTotal") && itemsSum < cents(d.get("minTotal"))) {
            o.put("error", String.format(text("delivery_min_total", lang), money(cents(d.get("minTotal"))) + " " + currency));
        }
        return o;
    }

    /**
     * Each select of the method must name one of its values, one that belongs to the value chosen
     * in the select it is filtered by: 422 when the first is missing, 423 the second.
     */
    JSONObject setDeliveryMethod(Basket b, Map<String, String> p, String lang) throws JSONException {
        JSONObject d = find("deliveries", p.get("delivery_method_oxid"));
        if (d == null) {
            return reply(499, text("unknown_delivery", lang));
        }
        JSONObject shown = deliveryJson(d, totals(b)[0], lang);
        if (shown.has("error")) {
            return reply(499, shown.getString("error"));
        }
        List<JSONObject> chosen = new ArrayList<>();
        List<JSONObject> selects = list(d.optJSONArray("select"));
        for (int i = 0; i < selects.size(); i++) {
            JSONObject select = selects.get(i);
            String value = p.get(select.getString("return_field"));
            JSONObject match = null;
            for (JSONObject v : list(select.getJSONArray("values"))) {
                if (v.getString(select.getString("field")).equals(value)) {
                    match = v;
                }
            }
            JSONObject filterBy = select.optJSONObject("filterBy");
            if (match != null && filterBy != null) {
                JSONObject parent = chosen.get(filterBy.getInt("select"));
                if (!match.getString(filterBy.getString("childField")).equals(parent.getString(filterBy.getString("parentField")))) {
                    match = null;
                }
            }
            if (match == null) {
                return reply(i == 0 ? 422 : 423, text("delivery_not_filled", lang));
            }
            chosen.add(match);
        }
        b.delivery = d.getString("oxid");
        // the payment is chosen again for the new delivery
        b.payment = null;
        return reply(100, "");
    }

    /**
     * Makes the order from the basket and empties it: done=1 when it is paid on delivery, else the
     * url of the bank's page.
     */
    JSONObject confirmOrder(Account acc, String lang) throws JSONException {
        Basket b = acc.basket;
        String missing = b.lines.isEmpty() ? "basket_empty" : b.info == null ? "no_delivery_info"
                : b.delivery == null ? "no_delivery" : b.payment == null ? "no_payment" : null;
        if (missing != null) {
            return reply(499, text(missing, lang));
        }
        boolean onDelivery = find("payments", b.payment).optBoolean("onDelivery");
        JSONObject order = makeOrder(b, newId(), "" + (++lastOrderNr), onDelivery ? "OK" : "NOT_FINISHED", System.currentTimeMillis(), lang);
        for (JSONObject l : b.lines) {
            JSONObject article = articles.get(l.getString("art"));
            article.put("stock", article.optInt("stock") - l.getInt("qty"));
        }
        for (JSONObject v : b.vouchers.values()) {
            v.put("used", true);
        }
        acc.orders.add(0, order);
        acc.basket = new Basket();
        JSONObject result = new JSONObject().put("orderid", order.getString("orderid")).put("ordernr", order.getString("ordernr"));
        return reply(100, onDelivery ? result.put("done", 1) : result.put("url", base + "pay?order=" + order.getString("orderid")));
    }

    JSONObject makeOrder(Basket b, String orderId, String orderNr, String state, long time, String lang) throws JSONException {
        JSONArray lines = new JSONArray();
        for (JSONObject l : b.lines) {
            JSONObject article = articles.get(l.getString("art"));
            JSONObject item = itemOf.get(article.getString("oxid"));
            JSONObject o = new JSONObject().put("article_oxid", item.getString("oxid"));
            if (article != item) {
                o.put("variant_oxid", article.getString("oxid")).put("variant", article.getString("title"))
                        .put("variant_title", tr(item.get("variantsTitle"), lang));
            }
            lines.put(o.put("title", tr(item.get("title"), lang)).put("artnum", item.getString("artnum"))
                    .put("quantity", l.getInt("qty")).put("price_brutto", money(price(article))));
        }
        return new JSONObject().put("orderid", orderId).put("ordernr", orderNr).put("orderdate", date(time))
                .put("fname", b.info.getString("fname")).put("lname", b.info.getString("lname"))
                .put("comment", b.info.getString("comment")).put("address", b.info.getString("address"))
                .put("delivery", b.delivery).put("payment", b.payment).put("total", money(totals(b)[4]))
                .put("items", lines).put("oxtransstatus", state);
    }

    /**
     * An order as the orders history reads it.
     */
    JSONObject orderJson(JSONObject order, String lang) throws JSONException {
        String state = order.getString("oxtransstatus");
        boolean notPaid = NOT_PAID.contains(state);
        return new JSONObject(order.toString()).put("status", text("order_status_" + state, lang))
                .put("payment_title", tr(find("payments", order.getString("payment")).get("title"), lang))
                .put("currency", currency).put("payment_not_paid", notPaid)
                .put("payment_retry_url", notPaid ? base + "index.php?cl=account_order&fnc=repeatpay&oxid=" + order.getString("orderid") : "");
    }

    JSONObject order(String orderId) throws JSONException {
        for (Account a : accounts) {
            for (JSONObject o : a.orders) {
                if (o.getString("orderid").equals(orderId)) {
                    return o;
                }
            }
        }
        return null;
    }

    /**
     * The bank's answer for an order paid online: "paid", "waiting", "error" or "cancel". A paid
     * order, or one paid on delivery, stays as it is.
     */
    JSONObject pay(String orderId, String result) throws JSONException {
        JSONObject o = order(orderId);
        String state = result == null ? null : result.equals("paid") ? "PAID" : result.equals("waiting") ? "WAITING"
                : result.equals("error") ? "PAYMENT ERROR" : result.equals("cancel") ? "CANCELED" : null;
        if (o != null && state != null && !o.getString("oxtransstatus").equals("PAID") && !o.getString("oxtransstatus").equals("OK")) {
            o.put("oxtransstatus", state);
        }
        return o;
    }

    // ---------------------------------------------------------------- helpers

    JSONObject find(String list, String oxid) throws JSONException {
        for (JSONObject o : list(data.getJSONArray(list))) {
            if (o.getString("oxid").equals(oxid)) {
                return o;
            }
        }
        return null;
    }

    /**
     * A text given as {lang: text} in the reply's language, else in its first one.
     */
    static String tr(Object value, String lang) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject texts = (JSONObject) value;
            return texts.has(lang) ? texts.getString(lang) : texts.getString(texts.keys().next());
        }
        return value == null ? "" : value.toString();
    }

    String text(String key, String lang) throws JSONException {
        return tr(data.getJSONObject("texts").opt(key), lang);
    }

    String pic(String name) {
        return base + "img/" + name + ".png";
    }

    static JSONObject reply(int status, Object data) throws JSONException {
        return new JSONObject().put("status", status).put("data", data);
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    static long cents(Object amount) {
        return new BigDecimal(amount.toString()).movePointRight(2).longValue();
    }

    static String money(long cents) {
        return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(time));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * HTML-encodes every character that is not plain ASCII, e.g. "€" gives "&#8364;".
     */
    static String entities(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : esc(s).toCharArray()) {
            out.append(c < 128 ? String.valueOf(c) : "&#" + (int) c + ";");
        }
        return out.toString();
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
