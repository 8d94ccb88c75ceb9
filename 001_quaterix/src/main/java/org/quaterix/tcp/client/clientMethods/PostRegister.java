/*
 * Posts a Register request through BaseCabinetClient and returns a RegisterResponse via a
 * covariant override, substituting an empty RegisterResponse when the base post yields null.
 */
package org.quaterix.tcp.client.clientMethods;

import org.quaterix.tcp.client.BaseCabinetClient;
import org.quaterix.tcp.client.vikiAPI.v1.register.Register;
import org.quaterix.tcp.client.vikiAPI.v1.register.RegisterResponse;

public class PostRegister extends BaseCabinetClient
{

    public PostRegister(Register register)
    {
        super(register);
    }

    @Override
    public RegisterResponse post()
    {
        LOG.debug("Post Register start");
        // A non-null reply of another class makes this cast throw ClassCastException.
        RegisterResponse result = (RegisterResponse) super.post();

        if (result == null) {
            LOG.info("Result = null");
            result = new RegisterResponse();
        }
        LOG.info("Result Post Register - " + result);
        return result;
    }
}
