/*
 * Registration reply holding registration data and a message that defaults to empty. The data has
 * a getter and a setter, the message only a setter, and getResult returns the inherited result.
 */
package org.quaterix.tcp.client.vikiAPI.v1.register;

import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;
import org.quaterix.tcp.client.vikiAPI.v1.register.registerData.RegDataResponse;

public class RegisterResponse extends BaseApiResponse {
    private RegDataResponse regDataAnswer;
    private String message = "";

    public RegDataResponse getRegDataAnswer() {
        return regDataAnswer;
    }

    public void setRegDataAnswer(RegDataResponse regDataAnswer) {
        this.regDataAnswer = regDataAnswer;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getResult() {
        return result;
    }
}
