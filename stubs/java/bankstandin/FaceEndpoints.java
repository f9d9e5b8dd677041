/*
 * Part of the bank server stand-in (see BankServer): the H5 face check (ScanEvent StartFaceCheck).
 * CheckFaceAndReg.do takes the face photo the liveness screen took, checks the md5 key the app
 * computes over the fields, that the photo is a picture a face check can use, and that the person
 * named is a customer in the data file; it answers with the customer's number.
 */
package bankstandin;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

final class FaceEndpoints {

    /** The smallest photo side a face check accepts, in pixels. */
    static final int MIN_SIDE = 64;

    private FaceEndpoints() {
    }

    static void register(Map<String, BankServer.Endpoint> map) {
        map.put("CheckFaceAndReg.do", FaceEndpoints::checkFaceAndReg);
    }

    static JSONObject checkFaceAndReg(BankCall call) throws BankError {
        String name = call.require("ctfname");
        String type = call.require("ctftype");
        String photo = call.require("phoneUploadPhoto");
        String key = call.require("key");
        // The same fields in the same layout as the app signs them.
        String signed = "ctfname=" + name + orEmpty(call.param("")) + "&ctftype=" + type
                + "&phoneUploadPhoto=" + photo + "&";
        if (!md5(signed).equalsIgnoreCase(key)) {
            throw new BankError("validation.sign.invalid", "报文校验失败，请重新发起人脸识别");
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(photo)));
        } catch (IllegalArgumentException | IOException e) {
            image = null;
        }
        if (image == null || Math.min(image.getWidth(), image.getHeight()) < MIN_SIDE) {
            throw new BankError("face.photo.invalid", "人脸照片无法识别，请重新拍摄");
        }
        JSONObject customer = null;
        for (Object o : call.server.data().getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            if (name.equals(user.getString("name")) && type.equals(user.getString("idType"))) {
                customer = user;
                break;
            }
        }
        if (customer == null) {
            throw new BankError("face.customer.notfound", "未查询到客户信息，请核对姓名与证件类型");
        }
        return BankCall.ok()
                .fluentPut("ReturnMessage", "人脸核验通过")
                .fluentPut("cifNo", customer.getString("cifNo"))
                .fluentPut("name", customer.getString("name"));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
