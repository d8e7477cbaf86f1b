/*
 * Supplies the six hearts product ids and maps an `Inventory` onto their SKU details and their
 * owned purchases. Both mappings walk the same ordered id array, so their output follows that
 * order. It also decrypts a Base64 AES-CBC string with a key derived by SHA-1 from a fixed
 * passphrase.
 */
package com.tallevex.carmen.iap;

import android.util.Base64;

import com.tallevex.carmen.iap.utils.Inventory;
import com.tallevex.carmen.iap.utils.Purchase;
import com.tallevex.carmen.iap.utils.SkuDetails;
import com.tallevex.carmen.utils.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ShopUtils {

    private static final String TAG = "ShopUtils";

    /**
     * A new array is built on each call, and its order fixes the order of every list built from
     * it.
     */
    private static String[] getHeartsSkuList() {
        return new String[]{"tallevex.hearts5000", "tallevex.hearts15000", "tallevex.hearts30000",
                            "tallevex.hearts60000", "tallevex.hearts100000", "tallevex.hearts500000"};
    }

    /**
     * Returns a growable copy, so callers may add to it without touching the array.
     */
    public static List<String> getAllSkusList() {
        List<String> allSkus = new ArrayList<>();
        allSkus.addAll(Arrays.asList(getHeartsSkuList()));
        return allSkus;
    }

    /**
     * Returns the decrypted text, or null if one of the caught cryptographic exceptions occurs.
     */
    public static String decryptKey(String textToDecrypt) {

        String decryptedKeyString = null;
        String encryptedKey = "YOUR_KEY_PASSPHRASE";
        // `getBytes()` uses the platform default charset, so the derived key depends on it for
        // non-ASCII passphrases.
        byte[] encKey = encryptedKey.getBytes();

        // `Base64.decode` throws `IllegalArgumentException` on malformed input. That exception is
        // not in the catch list and reaches the caller.
        byte[] dectext = Base64.decode(textToDecrypt, Base64.DEFAULT);

        Cipher decipher = null;
        try {
            decipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] key = sha.digest(encKey);
            // SHA-1 yields 20 bytes, and keeping the first 16 makes an AES-128 key.
            key = Arrays.copyOf(key, 16); // use only first 128 bit

            SecretKeySpec secreteKey = new SecretKeySpec(key, "AES");

            // The IV is fixed, so only text encrypted with this same key and IV decrypts
            // correctly.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});
            decipher.init(Cipher.DECRYPT_MODE, secreteKey, ivSpec);

            byte[] decryptedTextBytes = null;
            byte[] plainText = new byte[decipher.getOutputSize(dectext.length)];
            // `doFinal` removes the PKCS5 padding. A wrong key or corrupt input usually fails here
            // with `BadPaddingException`.
            decryptedTextBytes = decipher.doFinal(dectext);
            // Bytes become text in the platform default charset.
            decryptedKeyString = new String(decryptedTextBytes);

        } catch (NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException
                | InvalidAlgorithmParameterException | InvalidKeyException
                | NoSuchPaddingException e) {

            // Failures are only logged, leaving the result null.
            Log.d(TAG, e.getLocalizedMessage());
        }
        return decryptedKeyString;
    }

    /**
     * Call to get the SkuDetails of the hearts skus
     * @param inventory inventory instance
     * @return ArrayList of SkuDetails for the hearts skus
     */
    public static ArrayList<SkuDetails> getHeartsSkuList(Inventory inventory) {
        // The result has exactly one entry per hearts SKU, in array order, holding whatever the
        // inventory returned for that id.
        ArrayList<SkuDetails> skuDetailsForInapp = new ArrayList<>();

        String[] skus = getHeartsSkuList();
        {
            for (String sku : skus) {
                SkuDetails skuDetails = inventory.getSkuDetails(sku);
                skuDetailsForInapp.add(skuDetails);
            }
        }
        return skuDetailsForInapp;
    }

    public static ArrayList<Purchase> getConsumablePurchaseList(Inventory inventory) {
        ArrayList<Purchase> purchaseItemList = new ArrayList<>();

        String[] skus = getHeartsSkuList();

        for (String sku : skus) {

            // SKUs without a purchase in the inventory are skipped. Purchases must also pass
            // `verifyDeveloperPayload`.
            if (inventory.getPurchase(sku) != null
                    && verifyDeveloperPayload(inventory.getPurchase(sku))) {

                purchaseItemList.add(inventory.getPurchase(sku));

            }
        }
        return purchaseItemList;
    }

    /**
     * Accepts every purchase; the developer payload is not checked.
     */
    public static boolean verifyDeveloperPayload(Purchase purchase) {
        return true;
    }
}
