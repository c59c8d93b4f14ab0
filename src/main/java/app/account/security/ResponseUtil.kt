/*
 * Throws the exception ErrorMapper builds for an unsuccessful CommonResponse, otherwise returns
 * the fixed text "Success".
 */
package app.account.security

import com.zalsabex.sdk.networking.model.CommonResponse

fun requireSuccess(response: CommonResponse): String {
    return checkSuccess(response)
}

private fun checkSuccess(response: CommonResponse): String {
    if (!response.isSuccess) {
        throw ErrorMapper.mapResponseError(response)
    }
    return "Success"
}
