package database

import com.briretia.core.dao.entity.EventEntity

/** The store of events waiting for upload. */
interface EventDao {

    suspend fun insert(entity: EventEntity)

    /** Every stored event, oldest first. */
    suspend fun getAll(): List<EventEntity>

    /** Removes the given rows (matched by id), once they have been uploaded. */
    suspend fun delete(entities: List<EventEntity>)
}
