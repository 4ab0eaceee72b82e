package api

import com.briretia.commonbiz.network.Deals
import com.briretia.core.network.data.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query

/** The deals list, a page at a time from [offset], of one deals [type]. */
interface DealsService {
    @GET("api/content-operation/deals")
    suspend fun getDeals(@Query("offset") offset: Int?, @Query("type") type: String): ApiResponse<List<Deals>>
}
