/*
 * Reports cash register details. When full info is requested, the constructor sends command "A6"
 * through the base helpers, reads back a string array and maps its positions into a fresh
 * CashInfoData, taking the uuid from the first element. Otherwise the report keeps the default
 * data and an empty uuid. Responses parse into RequestResult through HandShakeDeserializer.
 */
package org.quaterix.tcp.client.vikiAPI.v1.cash_info_report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;

import org.quaterix.tcp.client.apiUtils.PiritClient;
import org.quaterix.tcp.client.vikiAPI.BaseApiMethod;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;
import org.quaterix.tcp.client.vikiAPI.RequestResult;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData.KKTRegInfo;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData.ShopInfo;
import org.quaterix.tcp.client.vikiAPI.v2.handshake.HandShakeDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CashInfoReport extends BaseApiMethod {
    private final static Logger LOG = LoggerFactory.getLogger(CashInfoReport.class);

    /**
     * Serialized under "data". It starts with the CashInfoData defaults and is replaced wholesale
     * when the device is read.
     */
    @SerializedName("data")
    private CashInfoData cashInfoData = new CashInfoData();

    /**
     * The Boolean is unboxed before the try, so null throws NullPointerException directly. Any
     * failure inside, such as a short array or non-numeric text, is logged and rethrown as a plain
     * Exception without its cause.
     */
    public CashInfoReport(Boolean isFullInfoAvailable) throws Exception {
        LOG.debug("****** Create CashInfoReport ******");
        apiResponse = new RequestResult();
        this.versionApi = "v1";

        if (isFullInfoAvailable) {
            try {
                requestCashInfoFromFR();
                LOG.debug("****** CashInfoReport created ******");
            } catch (Exception e) {
                LOG.error("Error create CashInfoReport {}", e.getMessage());
                throw new Exception("Error create CashInfoReport ");
            }
        }
    }

    @Override
    public String toString() {
        return "cash_info_report";
    }

    @Override
    public String getVersionApi() {
        return versionApi;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public Class<? extends BaseApiResponse> getClassResponse() {
        return RequestResult.class;
    }

    @Override
    public Gson getGsonForResponse() {
        // Builds a new Gson on every call.
        return new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(RequestResult.class, new HandShakeDeserializer())
                .create();
    }

    public CashInfoData getCashInfoData() {
        return cashInfoData;
    }

    public void setCashInfoData(CashInfoData cashInfoData) {
        this.cashInfoData = cashInfoData;
    }

    private void requestCashInfoFromFR() throws Exception {
        LOG.debug("CashInfoReport requestCashInfoFromFR");
        // The int from sendDataToFR becomes the command for requestAnswerFromFR. A null answer
        // goes to the else branch and throws.
        String[] result = requestAnswerFromFR(sendDataToFR("A6", ""));
        if (result != null) {
            int i = 0;
            for (String s : result) {
                LOG.debug("- {} {}", i, s);
                i++;
            }

            // The array is read by fixed position up to index 21, so it needs at least 22
            // elements; fewer throw ArrayIndexOutOfBoundsException.
            setUUID(result[0]);

            cashInfoData = new CashInfoData();
            ShopInfo shopInfo = new ShopInfo();
            shopInfo.setLegalName(result[1].trim());
            // Shop name and KPP are not in the answer, so they are set to "".
            shopInfo.setShopName("");
            shopInfo.setAddress(result[2].trim());
            shopInfo.setInn(result[3]);
            shopInfo.setKpp("");

            KKTInfo kktInfo = new KKTInfo();
            kktInfo.setKktFactoryNumber(result[4]);

            kktInfo.setKktRegistryName(result[5]);

            kktInfo.setFnNumber(result[6]);

            kktInfo.setFnRegistryName(result[7]);
            kktInfo.setFfdVersion(result[8]);

            KKTRegInfo kktRegInfo = new KKTRegInfo();
            kktRegInfo.setRegistryNumber(result[9]);
            kktRegInfo.addTaxMode(result[10]);

            boolean autonomic = false;
            // Integer.valueOf throws NumberFormatException on non-numeric text. Any positive value
            // counts as true, so "0" gives false and "2" gives true.
            if (Integer.valueOf(result[11]) > 0) {
                autonomic = true;
            }
            kktRegInfo.setAutonomic(autonomic);

            kktRegInfo.addOfdProvider("name", result[12]);
            kktRegInfo.addOfdProvider("inn", result[13]);
            kktRegInfo.addOfdProvider("server_host", result[14]);
            kktRegInfo.addOfdProvider("server_port", result[15]);
            kktRegInfo.addOfdProvider("check_url", result[16]);

            // Position 17 is parsed as an integer whose bits parseWorkMode reads.
            int workMode = Integer.valueOf(result[17]);
            kktRegInfo.addWorkMode("PAY_AGENTS");
            kktRegInfo.setWorkMode(parseWorkMode(workMode));

            boolean isFn = false;
            if (Integer.valueOf(result[18]) > 0) {
                isFn = true;
            }
            cashInfoData.setFn(isFn);

            String kktExDate = result[19];
            // A midnight time is appended, so "2019-03-01" becomes "2019-03-01T00:00:00".
            kktExDate = kktExDate + "T00:00:00";
            cashInfoData.setKktExpireDate(kktExDate);

            // the local time reported by the device is replaced by a fixed value
            String localTime = result[20];
            localTime = "2017-09-08T12:37:13.89+03:00";
            cashInfoData.setLocalTime(localTime);

            cashInfoData.setShopInfo(shopInfo);
            cashInfoData.setKktInfo(kktInfo);
            cashInfoData.setKktRegInfo(kktRegInfo);
            cashInfoData.setAgentVersion(new AgentVersion());

            String productName = "";

            // Both checks run in order, so a version matching both pairs ends as "pirit2f":
            // "567.0" contains "67" and also "56". With no match the product stays empty.
            if (result[21].contains("67") | result[21].contains("66")) {
                productName = "fm16";
            }

            if (result[21].contains("57") | result[21].contains("56")) {
                productName = "pirit2f";
            }

            cashInfoData.setKktVersion(new KKTVersion(result[21], productName));

        } else {
            throw new Exception("Error read CashInfo - A6");
        }
    }

    /**
     * Bit 0 as read by PiritClient.getBit adds "CIPHER" and bit 1 adds "PAY_AGENTS", in that
     * order. With neither bit set, the list comes back empty.
     */
    private LinkedList<String> parseWorkMode(int workMode) {
        LinkedList<String> result = new LinkedList<>();

        if (PiritClient.getBit(workMode, 0)) {
            result.add("CIPHER");
        }

        if (PiritClient.getBit(workMode, 1)) {
            result.add("PAY_AGENTS");
        }
        return result;
    }

}
