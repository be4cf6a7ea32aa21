/*
 * Supplies the OSS SDK with temporary STS credentials fetched from the app's own server. When the
 * SDK asks for a federation token, getFederationToken delegates to getOSSFToken, which calls
 * OtherBL.doGetOSSToken and turns the returned data into an OSSFederationToken, or throws
 * ClientException so the pending OSS request fails.
 */
package com.cyrator.timeeggs.galaxy.network.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.cyrator.timeeggs.galaxy.common.OtherBL;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.utils.Util;

/**
 * OSS临时授权Provider
 */
public class OSSAuthCredentialsProviderByTEG extends OSSFederationCredentialProvider {
    private static final String TAG = "OSSAuthCredentialsProvi";

    @Override
    public OSSFederationToken getFederationToken() throws ClientException {
        OSSFederationToken oSSFederationToken = getOSSFToken();
        return oSSFederationToken;
    }

    /**
     * 向服务端请求STSToken
     * @return
     * @throws ClientException
     */
    private  OSSFederationToken getOSSFToken() throws ClientException {
        // The server call runs synchronously on the thread the SDK calls from, and a failed or
        // data-less response aborts with the server's message.
        JTResponse response = OtherBL.doGetOSSToken();
        if((!response.success)||(response.data==null)){
            Log.w(TAG,"getOSSFToken: failed(2)"+response.msg);
            throw  new ClientException("OtherBL.doGetOSSToken() failed."+response.msg);
        }
        // Missing fields become empty strings rather than null, so a token is always built once
        // data exists.
        String accessKeyId=Util.getString(response.data,"AccessKeyId","");
        String accessKeySecret=Util.getString(response.data,"AccessKeySecret","");
        String securityToken=Util.getString(response.data,"SecurityToken","");
        String expiration=Util.getString(response.data,"Expiration","");
        return new OSSFederationToken(accessKeyId,accessKeySecret,securityToken,expiration);
    }

}
