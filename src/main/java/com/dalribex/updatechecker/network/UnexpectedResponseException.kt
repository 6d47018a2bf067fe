/*
 * Marks an unusable HTTP response as an IOException whose message includes the response.
 */
package com.dalribex.updatechecker.network

import java.io.IOException
import okhttp3.Response

internal class UnexpectedResponseException constructor(response: Response) : IOException(String.format("%s: %s", EXCEPTION_LABEL, response)) {

    companion object {
        const val EXCEPTION_LABEL = "Unexpected response"
    }

}
