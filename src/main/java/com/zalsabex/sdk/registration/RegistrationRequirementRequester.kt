/*
 * Fetches a user's registration requirement for a region and merges it with the game requirement
 * into one JSON object. requestRequirement runs the fetch and the merge on the instance's
 * executor, then passes either the merged string or a fixed error JSON to the callback on that
 * same executor. cancel calls cancelAll on that executor.
 */
package com.zalsabex.sdk.registration

import com.zalsabex.sdk.helper.SdkLogger
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import bolts.Task
import tasks.RequestExecutor

import verification.RegionRouter

class RegistrationRequirementRequester {
    companion object {
        private fun fetchAndMergeRequirement(
            region: String,
            accessToken: String,
            gameRequirementJson: String
        ): String {
            val response = RegionRouter.requestUserInfo(region, accessToken)
            return buildRequirementJson(gameRequirementJson, response.dataJson)
        }

        private fun deliverResult(
            callback: (String) -> Unit,
            task: Task<String>
        ) {
            // A cancelled task, or a faulted one such as a throwing fetch, yields the error JSON
            // instead of a result.
            if (task.isCancelled || task.isFaulted) {
                callback(ERROR_JSON)
                return
            }
            callback(task.result!!)
        }

        /**
         * For example, game "{\"a\":1}" and user "{}" give
         * {"game_requirement":{"a":1},"user_requirement":{}}; unparsable input is logged and
         * returns ERROR_JSON.
         */
        fun buildRequirementJson(gameRequirementJson: String, userRequirementJson: String): String {
            return try {
                JsonObject().apply {
                    add("game_requirement", JsonParser.parseString(gameRequirementJson))
                    add("user_requirement", JsonParser.parseString(userRequirementJson))
                }.toString()
            } catch (e: Exception) {
                SdkLogger.error("Failed to create registration requirement JSON: ${e.message}")
                ERROR_JSON
            }
        }

        private const val ERROR_JSON = "{\"error\":\"error_server\"}"
    }

    private val requestExecutor = RequestExecutor()

    fun cancel() {
        requestExecutor.cancelAll()
    }

    fun requestRequirement(
        gameRequirementJson: String,
        region: String,
        accessToken: String,
        callback: (String) -> Unit
    ) {
        // The callback runs on the executor's thread, not on the main thread.
        Task.call({
            fetchAndMergeRequirement(region, accessToken, gameRequirementJson)
        }, requestExecutor.executor()).continueWith({
            deliverResult(callback, it)
        }, requestExecutor.executor())
    }
}
