package mapping

import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.data.ResponseMeta
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.Resource

object ResponseMapper {

    /**
     * A response whose code is "SUCCESS" becomes a success resource; any other code (null
     * included) becomes a failed one whose throwable is an [AtomeHttpException] with the
     * response's code, message and extra.
     */
    fun <T> toResource(response: ApiResponse<T>): Resource<T> {
        if (response.code == ApiResponse.SUCCESS) {
            return Resource.success(response.data, response.message, response.extra, response.code)
        }
        val meta = ResponseMeta(response.code, response.message, response.extra)
        return Resource.error(AtomeHttpException(meta), meta.msg, response.data, meta.extra, meta.code)
    }
}
