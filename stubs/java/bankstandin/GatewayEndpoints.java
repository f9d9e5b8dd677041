/*
 * Part of the bank server stand-in (see BankServer), not the bank's code: the endpoints of the
 * gateway quick-pay flows (sign-up, pay, authorisation), on the data file's
 * "gateway" key (merchants with their signing keys, sign-up agreements).
 *
 * Plain is the merchant's message, "Name=value" fields joined by '|', and must name its merchant
 * in MerId; Signature is Base64(HMAC-SHA256(Plain, the merchant's signKey)) (sign(key, plain)).
 * Every endpoint checks it first; the final requests also use up a GenToken.do token, and answer
 * with a response Plain signed the same way. The sign-up SMS code goes to the card's phone:
 * printed on standard output and readable with smsCode(bank, phone). Transaction passwords arrive
 * encrypted by the SDK and are decrypted with PasswordCipher.
 */
package bankstandin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class GatewayEndpoints {

    private static final long SMS_VALID_MILLIS = 120_000L;
    private static final String PENDING_SIGN = "gateway.sign";

    private GatewayEndpoints() {
    }

    static void register(Map<String, BankServer.Endpoint> map) {
        map.put("SDKPayGateFastPayQryMerName.do", GatewayEndpoints::qryMerName);
        map.put("SDKPayGateFastPaySignPre.do", GatewayEndpoints::signPre);
        map.put("SDKPayGateFastPaySignConfirm.do", GatewayEndpoints::signConfirm);
        map.put("PayGateFastPaysendSms.do", GatewayEndpoints::sendSms);
        map.put("SDKPayGateFastPaySign.do", GatewayEndpoints::sign);
        map.put("SDKPayGateFastPayPre.do", GatewayEndpoints::payPre);
        map.put("SDKPayGateFastPay.do", GatewayEndpoints::pay);
        map.put("SDKPayGateFastPaySign4MAuthorizationQry.do", GatewayEndpoints::authorizationQry);
        map.put("SDKPayGateFastPaySign4MAuthorization.do", GatewayEndpoints::authorization);
    }

    /** Base64(HMAC-SHA256(plain, key)): the merchant's signature of its Plain, and the bank's of its answers. */
    public static String sign(String key, String plain) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** The last SMS code sent to phone, as its owner would read it, or null. */
    public static String smsCode(BankServer bank, String phone) {
        return gateway(bank).getJSONObject("smsSent").getString(phone);
    }

    // ---- sign-up ----

    static JSONObject qryMerName(BankCall call) throws Exception {
        Message message = verify(call);
        return BankCall.ok().fluentPut("Mer_IdName", message.merchant.getString("name"));
    }

    static JSONObject signPre(BankCall call) throws Exception {
        verify(call);
        call.session.attributes.remove(PENDING_SIGN);
        return BankCall.ok();
    }

    /** Checks the form against the card's owner, then sends the SMS code to the owner's phone. */
    static JSONObject signConfirm(BankCall call) throws Exception {
        Message message = verify(call);
        JSONObject user = checkSignForm(call);
        JSONObject pending = new JSONObject()
                .fluentPut("plain", message.plain)
                .fluentPut("acNo", user.getString("acNo"));
        call.session.attributes.put(PENDING_SIGN, pending);
        sendSmsCode(call.server, user, pending);
        return BankCall.ok()
                .fluentPut("CifNo", user.getString("cifNo"))
                .fluentPut("MobilePhoneLast", maskPhone(user.getString("phone")));
    }

    static JSONObject sendSms(BankCall call) throws Exception {
        JSONObject pending = (JSONObject) call.session.attributes.get(PENDING_SIGN);
        if (pending == null || !pending.getString("acNo").equals(call.require("AcNo"))) {
            throw new BankError("gateway.sign.unconfirmed", "请先提交签约信息");
        }
        JSONObject user = call.server.user("acNo", pending.getString("acNo"));
        sendSmsCode(call.server, user, pending);
        return BankCall.ok().fluentPut("MobilePhoneLast", maskPhone(user.getString("phone")));
    }

    /** The SMS code and transaction password of the confirmed form make a new agreement. */
    static JSONObject sign(BankCall call) throws Exception {
        Message message = verify(call);
        call.consumeToken();
        JSONObject user = checkSignForm(call);
        JSONObject pending = (JSONObject) call.session.attributes.get(PENDING_SIGN);
        if (pending == null || !pending.getString("plain").equals(message.plain)
                || !pending.getString("acNo").equals(user.getString("acNo"))) {
            throw new BankError("gateway.sign.unconfirmed", "请先提交签约信息");
        }
        String code = call.require("_sMSOTPTokenName");
        if (!code.equals(pending.getString("smsCode"))
                || System.currentTimeMillis() - pending.getLongValue("smsSentAt") > SMS_VALID_MILLIS) {
            throw new BankError("gateway.sms.invalid", "短信验证码错误或已失效");
        }
        checkPassword(call, user);
        call.session.attributes.remove(PENDING_SIGN);

        JSONObject agreement = new JSONObject(true)
                .fluentPut("signNo", "SN" + BankServer.randomHex(8).toUpperCase())
                .fluentPut("merId", message.merchant.getString("merId"))
                .fluentPut("acNo", user.getString("acNo"))
                .fluentPut("perLimit", call.require("PerLitmitAmount"))
                .fluentPut("perDayLimit", call.require("PerDayLitmitAmount"))
                .fluentPut("authorized", false);
        message.gateway.getJSONArray("agreements").add(agreement);
        return answer(message, "SignNo=" + agreement.getString("signNo")
                + "|AcNo=" + maskAcNo(user.getString("acNo"))
                + "|PerLitmitAmount=" + agreement.getString("perLimit")
                + "|PerDayLitmitAmount=" + agreement.getString("perDayLimit")
                + "|SignDate=" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    // ---- pay ----

    static JSONObject payPre(BankCall call) throws Exception {
        Message message = verify(call);
        JSONObject agreement = payAgreement(message);
        return BankCall.ok()
                .fluentPut("Mer_IdName", message.merchant.getString("name"))
                .fluentPut("Amount", message.fields.get("Amount"))
                .fluentPut("PayerAcNo", maskAcNo(agreement.getString("acNo")));
    }

    static JSONObject pay(BankCall call) throws Exception {
        Message message = verify(call);
        call.consumeToken();
        JSONObject agreement = payAgreement(message);
        checkPassword(call, call.server.user("acNo", agreement.getString("acNo")));
        return answer(message, "SignNo=" + agreement.getString("signNo")
                + "|Amount=" + message.fields.get("Amount")
                + "|PayerAcNo=" + maskAcNo(agreement.getString("acNo"))
                + "|PayNo=P" + BankServer.randomHex(8).toUpperCase()
                + "|PayStatus=SUCCESS");
    }

    // ---- authorisation ----

    static JSONObject authorizationQry(BankCall call) throws Exception {
        Message message = verify(call);
        agreement(message);
        return BankCall.ok().fluentPut("Mer_IdName", message.merchant.getString("name"));
    }

    static JSONObject authorization(BankCall call) throws Exception {
        Message message = verify(call);
        call.consumeToken();
        JSONObject agreement = agreement(message);
        agreement.put("authorized", true);
        return answer(message, "SignNo=" + agreement.getString("signNo") + "|AuthStatus=SUCCESS");
    }

    // ---- shared checks ----

    /** A request's Plain with its fields and merchant, after its signature checked out. */
    private static final class Message {
        String plain;
        Map<String, String> fields = new LinkedHashMap<>();
        JSONObject merchant;
        JSONObject gateway;
    }

    private static Message verify(BankCall call) throws Exception {
        Message message = new Message();
        message.gateway = gateway(call.server);
        message.plain = call.require("Plain");
        String signature = call.require("Signature");
        for (String field : message.plain.split("\\|")) {
            String[] kv = field.split("=", 2);
            if (kv.length == 2) {
                message.fields.put(kv[0], kv[1]);
            }
        }
        for (Object o : message.gateway.getJSONArray("merchants")) {
            JSONObject merchant = (JSONObject) o;
            if (merchant.getString("merId").equals(message.fields.get("MerId"))) {
                message.merchant = merchant;
            }
        }
        if (message.merchant == null) {
            throw new BankError("gateway.merchant.invalid", "商户信息有误，请联系商户");
        }
        byte[] expected = sign(message.merchant.getString("signKey"), message.plain).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8))) {
            throw new BankError("gateway.signature.invalid", "商户签名验证失败");
        }
        return message;
    }

    /** The card's owner for the sign-up form's fields, whose limits must be positive, single ≤ daily. */
    private static JSONObject checkSignForm(BankCall call) throws BankError {
        JSONObject user = call.server.user("acNo", call.require("cardNo"));
        if (user == null || !user.getString("name").equals(call.require("CustomerName"))
                || !user.getString("idNo").equalsIgnoreCase(call.require("IDNumber"))) {
            throw new BankError("gateway.card.mismatch", "户名、证件号码与支付账号不符");
        }
        BigDecimal single = amount(call.require("PerLitmitAmount"));
        BigDecimal daily = amount(call.require("PerDayLitmitAmount"));
        if (single == null || daily == null || single.signum() <= 0 || single.compareTo(daily) > 0) {
            throw new BankError("gateway.limit.invalid", "限额设置有误，单笔限额须大于0且不超过单日限额");
        }
        return user;
    }

    private static void checkPassword(BankCall call, JSONObject user) throws BankError {
        String ciphertext = call.require("TrsPassword");
        String password;
        try {
            password = PasswordCipher.decrypt(ciphertext);
        } catch (IllegalArgumentException e) {
            password = null;
        }
        if (password == null || !password.equals(user.getString("trsPassword"))) {
            throw new BankError("gateway.password.invalid", "交易密码错误");
        }
    }

    /** The merchant's agreement named by the Plain's SignNo. */
    private static JSONObject agreement(Message message) throws BankError {
        for (Object o : message.gateway.getJSONArray("agreements")) {
            JSONObject agreement = (JSONObject) o;
            if (agreement.getString("signNo").equals(message.fields.get("SignNo"))
                    && agreement.getString("merId").equals(message.merchant.getString("merId"))) {
                return agreement;
            }
        }
        throw new BankError("gateway.agreement.invalid", "未查询到签约协议，请先签约");
    }

    /** The agreement to pay on, for a positive Amount within its single limit. */
    private static JSONObject payAgreement(Message message) throws BankError {
        JSONObject agreement = agreement(message);
        BigDecimal amount = amount(message.fields.get("Amount"));
        if (amount == null || amount.signum() <= 0) {
            throw new BankError("gateway.amount.invalid", "支付金额有误");
        }
        if (amount.compareTo(new BigDecimal(agreement.getString("perLimit"))) > 0) {
            throw new BankError("gateway.amount.overlimit", "支付金额超过单笔限额");
        }
        return agreement;
    }

    private static void sendSmsCode(BankServer bank, JSONObject user, JSONObject pending) {
        String code = String.format("%06d", BankServer.random.nextInt(1_000_000));
        pending.put("smsCode", code);
        pending.put("smsSentAt", System.currentTimeMillis());
        gateway(bank).getJSONObject("smsSent").put(user.getString("phone"), code);
        System.out.println("[bank stand-in] SMS to " + user.getString("phone")
                + ": 您正在办理网关快捷支付签约，验证码" + code + "，两分钟内有效。");
    }

    /** A success answer with the response Plain (the request's MerId and MerSeqNo, then fields) and its signature. */
    private static JSONObject answer(Message message, String fields) throws Exception {
        String plain = "MerId=" + message.merchant.getString("merId")
                + "|MerSeqNo=" + message.fields.getOrDefault("MerSeqNo", "")
                + "|" + fields + "|RespCode=000000";
        return BankCall.ok()
                .fluentPut("Plain", plain)
                .fluentPut("Signature", sign(message.merchant.getString("signKey"), plain));
    }

    private static BigDecimal amount(String text) {
        try {
            return new BigDecimal(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String maskPhone(String phone) {
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private static String maskAcNo(String acNo) {
        return acNo.substring(0, 4) + "****" + acNo.substring(acNo.length() - 4);
    }

    private static JSONObject gateway(BankServer bank) {
        JSONObject gateway = bank.data().getJSONObject("gateway");
        gateway.putIfAbsent("smsSent", new JSONObject());
        return gateway;
    }
}
