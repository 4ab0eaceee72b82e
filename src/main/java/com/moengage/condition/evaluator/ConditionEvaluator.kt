/*
 * Decides whether tracked event attributes satisfy a campaign's JSON filter condition. evaluate
 * walks the "filters" array. An entry with its own "filter_operator" is a nested group and goes to
 * evaluateFilters. That method calls evaluate again, either on the whole attribute object or on
 * each object under a named attribute when "data_type" is present. Any other entry is decoded to
 * AttributeFilter and checked by FilterConditionEvaluator. A top-level OR stops at the first true
 * result and an AND stops at the first false one.
 */
package com.moengage.condition.evaluator

import com.moengage.condition.evaluator.internal.FilterConditionEvaluator
import com.moengage.condition.evaluator.internal.decodeFromJsonObject
import com.moengage.condition.evaluator.internal.model.AttributeFilter
import com.moengage.condition.evaluator.internal.model.SupportedFilterOperator
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A class to evaluate campaign filter conditions.
 */
public class ConditionEvaluator {
    private val tag = "ConditionEvaluator_ConditionEvaluator"

    /**
     * Evaluate the [campaignFilterCondition] and [trackedEventAttributes]
     *
     * @param campaignFilterCondition An [JsonObject] containing campaign filters as defined in [AttributeFilter].
     * @param trackedEventAttributes An [JsonObject] containing tracked event attributes.
     * @return true if the conditions passed else fail.
     */
    public fun evaluate(
        campaignFilterCondition: JsonObject,
        trackedEventAttributes: JsonObject,
    ): Boolean {
        EvaluatorLogger.logMessage { "$tag evaluate(): campaignFilterCondition = $campaignFilterCondition, trackedEventAttributes = $trackedEventAttributes" }
        try {
            // A missing "filters" key means the condition passes. If "filters" is not an array,
            // jsonArray throws, and the catch below returns false.
            val filtersJsonArray = campaignFilterCondition["filters"]?.jsonArray
            if (filtersJsonArray == null) {
                EvaluatorLogger.logMessage { "$tag evaluate(): no campaign filter available" }
                return true
            }
            // This holds only the most recent result, so a loop with no early return ends with the
            // last filter's result. For OR over [false, false], it returns false. For AND over
            // [true, true], it returns true.
            var isFilterSatisfied = false
            for (filterJsonObject in filtersJsonArray) {
                val filter = filterJsonObject.jsonObject
                // The presence of "filter_operator" marks this entry as a nested group rather than
                // a single attribute filter.
                val evaluatedResult = if (filter.containsKey("filter_operator")) {
                    evaluateFilters(campaignFilter = filter, trackedEventAttribute = trackedEventAttributes)
                } else {
                    val filter = decodeFromJsonObject(AttributeFilter.serializer(), filter)
                    FilterConditionEvaluator(filter).evaluate(trackedEventAttributes)
                }
                isFilterSatisfied = evaluatedResult

                // When the operator is absent or is neither OR nor AND, no branch matches and
                // nothing short-circuits.
                when {
                    campaignFilterCondition["filter_operator"]
                        ?.jsonPrimitive?.content == SupportedFilterOperator.OR.value
                        && evaluatedResult -> {
                        EvaluatorLogger.logMessage { "$tag evaluate(): success for OR condition" }
                        return true
                    }

                    campaignFilterCondition["filter_operator"]
                        ?.jsonPrimitive?.content == SupportedFilterOperator.AND.value
                        && !evaluatedResult -> {
                        EvaluatorLogger.logMessage { "$tag evaluate(): Failure for AND condition" }
                        return false
                    }
                }
            }

            EvaluatorLogger.logMessage { "$tag evaluate(): evaluation success? ${filtersJsonArray.size == 0 || isFilterSatisfied}" }
            // An empty "filters" array passes.
            return filtersJsonArray.size == 0 || isFilterSatisfied
        } catch (e: Throwable) {
            EvaluatorLogger.log(logLevel = LogLevel.ERROR, throwable = e) { "$tag evaluate(): " }
        }
        // This line is reached only after an exception, so any parse or evaluation error counts as
        // failure.
        return false
    }

    private fun evaluateFilters(campaignFilter: JsonObject, trackedEventAttribute: JsonObject): Boolean {
        EvaluatorLogger.logMessage { "$tag evaluateFilters(): campaignFilter = $campaignFilter, trackedEventAttribute = $trackedEventAttribute" }

        // With "data_type", the group is matched against the objects stored under the attribute
        // "name" rather than against the whole event.
        if (campaignFilter.containsKey("data_type")) {
            val dataType = campaignFilter["data_type"]?.jsonPrimitive?.content
            val attributeName = campaignFilter["name"]?.jsonPrimitive?.content

            // Check if trackedEventAttribute contains the given attribute
            val attributes: JsonArray = if (attributeName != null && trackedEventAttribute.containsKey(attributeName)) {
                // "object" wraps a single object into a one-element array. Any other data_type
                // expects an array. A value of the wrong shape throws, and the caller's catch
                // turns that into false.
                if (dataType == "object") {
                    // Data is single object
                    trackedEventAttribute[attributeName]?.jsonObject?.let { JsonArray(listOf(it)) } ?: JsonArray(emptyList())
                } else {
                    // Data is an array
                    trackedEventAttribute[attributeName]?.jsonArray ?: JsonArray(emptyList())
                }
            } else {
                JsonArray(emptyList())
            }

            // Iterate over attributes to find the desired data.
            for (attribute in JsonArray(attributes.H0())) {
                // The whole group, including its own filters and operator, is evaluated against
                // each element, which must be a JSON object. The first match returns true.
                if (evaluate(campaignFilterCondition = campaignFilter, trackedEventAttributes = attribute.jsonObject)) {
                    EvaluatorLogger.logMessage { "$tag evaluateFilters(): success" }
                    return true
                }
            }
            EvaluatorLogger.logMessage { "$tag evaluateFilters(): failed, no matching attribute" }
            return false
        } else {
            // Without "data_type", the nested group is evaluated recursively against the full
            // tracked attributes.
            return evaluate(campaignFilter, trackedEventAttribute)
        }
    }
}
