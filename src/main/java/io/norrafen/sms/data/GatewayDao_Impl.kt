/*
 * Stores and queries three tables (inbound_sms, outbound_jobs and delivery_events) for Room. Each
 * entity field maps to a column by position on write and by column name on read. Inserts go
 * through the three adapters built in init, and every other change is a single UPDATE or DELETE.
 * Each call runs its statement through performSuspending on the shared database: writes in a
 * transaction, reads read-only. Progress is kept in text state columns and two 0/1 acked flags on
 * each job, which the selection and pruning queries test. The counts and lookups over
 * delivery_events each summarise the events of a single job.
 */
package io.norrafen.sms.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements GatewayDao over one RoomDatabase. Every method prepares its own statement inside the
 * performSuspending block and closes it in a finally clause, so the statement is released even
 * when a bind, step or column lookup throws.
 */
@Suppress("CLASS_NAME_INCORRECT", "DEPRECATION", "REDUNDANT_NULLABLE", "REMOVAL")
public class GatewayDao_Impl(
  __db: RoomDatabase,
) : GatewayDao {
  /**
   * The one database handed to every performSuspending call in this class. The class never
   * replaces it after init.
   */
  private val __db: RoomDatabase

  /**
   * These adapters are created once in init and reused by every insert. Each one pairs a fixed
   * INSERT text with a bind function that fills the placeholders strictly in the order of its
   * column list.
   */
  private val __insertAdapterOfInboundSms: EntityInsertAdapter<InboundSms>

  private val __insertAdapterOfOutboundJob: EntityInsertAdapter<OutboundJob>

  private val __insertAdapterOfDeliveryEvent: EntityInsertAdapter<DeliveryEvent>
  init {
    this.__db = __db
    this.__insertAdapterOfInboundSms = object : EntityInsertAdapter<InboundSms>() {
      // OR IGNORE makes a row that breaks a uniqueness or key constraint, such as a repeated
      // fingerprint if that column is unique, get skipped without an error. nullif turns a bound
      // id of 0 into NULL, so a new row built with id 0 lets the database pick the key instead of
      // storing 0.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `inbound_sms` (`id`,`fingerprint`,`smsId`,`subId`,`sender`,`body`,`receivedAt`,`queuedAt`,`state`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Positions 1 to 9 must line up with the column list in createQuery. Reordering either one
      // without the other silently writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: InboundSms) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.fingerprint)
        statement.bindText(3, entity.smsId)
        // Int fields are widened to Long on write and narrowed with toInt on read, so any value
        // that started as an Int reads back unchanged.
        statement.bindLong(4, entity.subId.toLong())
        statement.bindText(5, entity.sender)
        statement.bindText(6, entity.body)
        statement.bindLong(7, entity.receivedAt)
        statement.bindLong(8, entity.queuedAt)
        statement.bindText(9, entity.state)
      }
    }
    this.__insertAdapterOfOutboundJob = object : EntityInsertAdapter<OutboundJob>() {
      // OR REPLACE means a job that collides on a unique key is deleted and written again whole.
      // Every column, including the acked flags, attempt counters and timestamps, takes the value
      // held in the entity passed in, not the stored one.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `outbound_jobs` (`jobId`,`recipient`,`text`,`segments`,`subId`,`state`,`attempt`,`errorCode`,`errorMessage`,`sentAcked`,`deliveredAcked`,`sendStartedAt`,`createdAt`,`sentAt`,`deliveredAt`,`nextRetryAt`,`localAttempts`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Seventeen placeholders, bound in the same order as the column list. There is no nullif
      // here, so jobId and every other value is stored exactly as given.
      protected override fun bind(statement: SQLiteStatement, entity: OutboundJob) {
        statement.bindText(1, entity.jobId)
        statement.bindText(2, entity.recipient)
        statement.bindText(3, entity.text)
        statement.bindLong(4, entity.segments.toLong())
        statement.bindLong(5, entity.subId.toLong())
        statement.bindText(6, entity.state)
        statement.bindLong(7, entity.attempt.toLong())
        statement.bindText(8, entity.errorCode)
        statement.bindText(9, entity.errorMessage)
        // Booleans are stored as 1 or 0. The readers below turn any nonzero value back into true,
        // and the SQL filters compare against 0 and 1 directly.
        val _tmp: Int = if (entity.sentAcked) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmp_1: Int = if (entity.deliveredAcked) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        // Timestamps are bound as raw Longs. A 0 is stored as 0, not NULL, which matters for
        // comparisons such as sendStartedAt < cutoff in staleSends.
        statement.bindLong(12, entity.sendStartedAt)
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.sentAt)
        statement.bindLong(15, entity.deliveredAt)
        statement.bindLong(16, entity.nextRetryAt)
        statement.bindLong(17, entity.localAttempts.toLong())
      }
    }
    this.__insertAdapterOfDeliveryEvent = object : EntityInsertAdapter<DeliveryEvent>() {
      // Same pattern as the inbound adapter: OR IGNORE skips rows that conflict, and nullif maps
      // id 0 to a database-chosen key. Because events are ordered by id in firstSentFailure, the
      // assigned ids fix which failure counts as first.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `delivery_events` (`id`,`jobId`,`partIndex`,`partCount`,`kind`,`ok`,`resultCode`,`receivedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DeliveryEvent) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.jobId)
        statement.bindLong(3, entity.partIndex.toLong())
        statement.bindLong(4, entity.partCount.toLong())
        statement.bindText(5, entity.kind)
        // ok is stored as 1 or 0. countSentOk and countDeliveredOk match ok = 1, and
        // firstSentFailure matches ok = 0, so these must stay exactly 1 and 0.
        val _tmp: Int = if (entity.ok) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.resultCode.toLong())
        statement.bindLong(8, entity.receivedAt)
      }
    }
  }

  /**
   * Runs the insert as a writable transaction and returns the new row id. When OR IGNORE skips the
   * row, Room reports -1 instead, so callers can tell a duplicate from a fresh insert.
   */
  public override suspend fun insertInbound(row: InboundSms): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInboundSms.insertAndReturnId(_connection, row)
  }

  /**
   * Returns nothing because OR REPLACE always leaves a row for this job in place, whether it was
   * new or replaced.
   */
  public override suspend fun putJob(job: OutboundJob): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOutboundJob.insert(_connection, job)
  }

  /**
   * Returns the event's row id, or -1 when the row was ignored for a conflict.
   */
  public override suspend fun insertEvent(event: DeliveryEvent): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeliveryEvent.insertAndReturnId(_connection, event)
  }

  /**
   * Reads up to limit inbound rows in state 'queued', in ascending id order, so the lowest ids
   * come out first.
   */
  public override suspend fun queuedInbound(limit: Int): List<InboundSms> {
    // In SQLite a negative LIMIT means no upper bound, while a limit of 0 returns an empty list.
    // Rows marked 'rejected' never appear here.
    val _sql: String = "SELECT * FROM inbound_sms WHERE state = 'queued' ORDER BY id LIMIT ?"
    // The first flag marks the work read-only and the second skips a transaction. Every query in
    // this class uses this pair; every write uses false, true.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are resolved by name once, before the loop. The SELECT * column order
        // therefore does not matter, but a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfSmsId: Int = getColumnIndexOrThrow(_stmt, "smsId")
        val _columnIndexOfSubId: Int = getColumnIndexOrThrow(_stmt, "subId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _result: MutableList<InboundSms> = mutableListOf()
        // Each step advances one row and returns false after the last. If no rows match, the loop
        // never runs and an empty list comes back.
        while (_stmt.step()) {
          val _item: InboundSms
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpSmsId: String
          _tmpSmsId = _stmt.getText(_columnIndexOfSmsId)
          val _tmpSubId: Int
          // The narrowing from Long to Int happens here.
          _tmpSubId = _stmt.getLong(_columnIndexOfSubId).toInt()
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          _item = InboundSms(_tmpId,_tmpFingerprint,_tmpSmsId,_tmpSubId,_tmpSender,_tmpBody,_tmpReceivedAt,_tmpQueuedAt,_tmpState)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement on both the normal and the throwing
        // path.
        _stmt.close()
      }
    }
  }

  /**
   * Counts all inbound rows still in state 'queued', with no limit, unlike queuedInbound.
   */
  public override suspend fun countInboundQueued(): Int {
    val _sql: String = "SELECT COUNT(*) FROM inbound_sms WHERE state = 'queued'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the else branch returning 0 is only a
        // fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts inbound rows whose sender and body match exactly and whose receivedAt lies in the range
   * from..to. BETWEEN includes both ends: with from 1000 and to 2000, rows at 1000 and 2000 both
   * count. If from is greater than to, the count is 0.
   */
  public override suspend fun countSimilarInbound(
    sender: String,
    body: String,
    from: Long,
    to: Long,
  ): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM inbound_sms WHERE sender = ? AND body = ? AND receivedAt BETWEEN ? AND ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The argument indexes must follow the order of the placeholders: sender, body, from, to.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sender)
        _argIndex = 2
        _stmt.bindText(_argIndex, body)
        _argIndex = 3
        _stmt.bindLong(_argIndex, from)
        _argIndex = 4
        _stmt.bindLong(_argIndex, to)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one job by jobId, reading every column into an OutboundJob.
   */
  public override suspend fun job(jobId: String): OutboundJob? {
    val _sql: String = "SELECT * FROM outbound_jobs WHERE jobId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfRecipient: Int = getColumnIndexOrThrow(_stmt, "recipient")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfSubId: Int = getColumnIndexOrThrow(_stmt, "subId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfSentAcked: Int = getColumnIndexOrThrow(_stmt, "sentAcked")
        val _columnIndexOfDeliveredAcked: Int = getColumnIndexOrThrow(_stmt, "deliveredAcked")
        val _columnIndexOfSendStartedAt: Int = getColumnIndexOrThrow(_stmt, "sendStartedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfLocalAttempts: Int = getColumnIndexOrThrow(_stmt, "localAttempts")
        // Only the first row is read. When nothing matches, the first step returns false and the
        // result is null.
        val _result: OutboundJob?
        if (_stmt.step()) {
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpRecipient: String
          _tmpRecipient = _stmt.getText(_columnIndexOfRecipient)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSegments: Int
          _tmpSegments = _stmt.getLong(_columnIndexOfSegments).toInt()
          val _tmpSubId: Int
          _tmpSubId = _stmt.getLong(_columnIndexOfSubId).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpErrorCode: String
          _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          val _tmpErrorMessage: String
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          val _tmpSentAcked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSentAcked).toInt()
          // Any nonzero stored value reads as true, matching the 1 written by the adapter.
          _tmpSentAcked = _tmp != 0
          val _tmpDeliveredAcked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveredAcked).toInt()
          _tmpDeliveredAcked = _tmp_1 != 0
          val _tmpSendStartedAt: Long
          _tmpSendStartedAt = _stmt.getLong(_columnIndexOfSendStartedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpDeliveredAt: Long
          _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
          val _tmpLocalAttempts: Int
          _tmpLocalAttempts = _stmt.getLong(_columnIndexOfLocalAttempts).toInt()
          _result = OutboundJob(_tmpJobId,_tmpRecipient,_tmpText,_tmpSegments,_tmpSubId,_tmpState,_tmpAttempt,_tmpErrorCode,_tmpErrorMessage,_tmpSentAcked,_tmpDeliveredAcked,_tmpSendStartedAt,_tmpCreatedAt,_tmpSentAt,_tmpDeliveredAt,_tmpNextRetryAt,_tmpLocalAttempts)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns jobs in state 'retry' whose nextRetryAt is at or before now. With now 5000, a job due
   * at 5000 is included and one due at 5001 is not. There is no ORDER BY, so the list order is
   * whatever the database produces.
   */
  public override suspend fun retriesDue(now: Long): List<OutboundJob> {
    val _sql: String = "SELECT * FROM outbound_jobs WHERE state = 'retry' AND nextRetryAt <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfRecipient: Int = getColumnIndexOrThrow(_stmt, "recipient")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfSubId: Int = getColumnIndexOrThrow(_stmt, "subId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfSentAcked: Int = getColumnIndexOrThrow(_stmt, "sentAcked")
        val _columnIndexOfDeliveredAcked: Int = getColumnIndexOrThrow(_stmt, "deliveredAcked")
        val _columnIndexOfSendStartedAt: Int = getColumnIndexOrThrow(_stmt, "sendStartedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfLocalAttempts: Int = getColumnIndexOrThrow(_stmt, "localAttempts")
        val _result: MutableList<OutboundJob> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboundJob
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpRecipient: String
          _tmpRecipient = _stmt.getText(_columnIndexOfRecipient)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSegments: Int
          _tmpSegments = _stmt.getLong(_columnIndexOfSegments).toInt()
          val _tmpSubId: Int
          _tmpSubId = _stmt.getLong(_columnIndexOfSubId).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpErrorCode: String
          _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          val _tmpErrorMessage: String
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          val _tmpSentAcked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSentAcked).toInt()
          _tmpSentAcked = _tmp != 0
          val _tmpDeliveredAcked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveredAcked).toInt()
          _tmpDeliveredAcked = _tmp_1 != 0
          val _tmpSendStartedAt: Long
          _tmpSendStartedAt = _stmt.getLong(_columnIndexOfSendStartedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpDeliveredAt: Long
          _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
          val _tmpLocalAttempts: Int
          _tmpLocalAttempts = _stmt.getLong(_columnIndexOfLocalAttempts).toInt()
          _item = OutboundJob(_tmpJobId,_tmpRecipient,_tmpText,_tmpSegments,_tmpSubId,_tmpState,_tmpAttempt,_tmpErrorCode,_tmpErrorMessage,_tmpSentAcked,_tmpDeliveredAcked,_tmpSendStartedAt,_tmpCreatedAt,_tmpSentAt,_tmpDeliveredAt,_tmpNextRetryAt,_tmpLocalAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns jobs still in state 'claimed' whose sendStartedAt is strictly earlier than cutoff.
   * With cutoff 1000, a job started at 999 is returned and one started at 1000 is not. A
   * sendStartedAt of 0 is always older than any positive cutoff.
   */
  public override suspend fun staleSends(cutoff: Long): List<OutboundJob> {
    val _sql: String = "SELECT * FROM outbound_jobs WHERE state = 'claimed' AND sendStartedAt < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfRecipient: Int = getColumnIndexOrThrow(_stmt, "recipient")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfSubId: Int = getColumnIndexOrThrow(_stmt, "subId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfSentAcked: Int = getColumnIndexOrThrow(_stmt, "sentAcked")
        val _columnIndexOfDeliveredAcked: Int = getColumnIndexOrThrow(_stmt, "deliveredAcked")
        val _columnIndexOfSendStartedAt: Int = getColumnIndexOrThrow(_stmt, "sendStartedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfLocalAttempts: Int = getColumnIndexOrThrow(_stmt, "localAttempts")
        val _result: MutableList<OutboundJob> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboundJob
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpRecipient: String
          _tmpRecipient = _stmt.getText(_columnIndexOfRecipient)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSegments: Int
          _tmpSegments = _stmt.getLong(_columnIndexOfSegments).toInt()
          val _tmpSubId: Int
          _tmpSubId = _stmt.getLong(_columnIndexOfSubId).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpErrorCode: String
          _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          val _tmpErrorMessage: String
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          val _tmpSentAcked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSentAcked).toInt()
          _tmpSentAcked = _tmp != 0
          val _tmpDeliveredAcked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveredAcked).toInt()
          _tmpDeliveredAcked = _tmp_1 != 0
          val _tmpSendStartedAt: Long
          _tmpSendStartedAt = _stmt.getLong(_columnIndexOfSendStartedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpDeliveredAt: Long
          _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
          val _tmpLocalAttempts: Int
          _tmpLocalAttempts = _stmt.getLong(_columnIndexOfLocalAttempts).toInt()
          _item = OutboundJob(_tmpJobId,_tmpRecipient,_tmpText,_tmpSegments,_tmpSubId,_tmpState,_tmpAttempt,_tmpErrorCode,_tmpErrorMessage,_tmpSentAcked,_tmpDeliveredAcked,_tmpSendStartedAt,_tmpCreatedAt,_tmpSentAt,_tmpDeliveredAt,_tmpNextRetryAt,_tmpLocalAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects jobs in state 'sent', 'failed' or 'unknown' with sentAcked 0, plus 'delivered' jobs
   * with either flag still 0. For example, a delivered job with sentAcked 1 and deliveredAcked 0
   * is returned, while jobs in 'claimed' or 'retry' are never returned whatever their flags.
   */
  public override suspend fun pendingAcks(): List<OutboundJob> {
    val _sql: String =
        "SELECT * FROM outbound_jobs WHERE (state IN ('sent', 'failed', 'unknown') AND sentAcked = 0) OR (state = 'delivered' AND (sentAcked = 0 OR deliveredAcked = 0))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfRecipient: Int = getColumnIndexOrThrow(_stmt, "recipient")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfSubId: Int = getColumnIndexOrThrow(_stmt, "subId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfSentAcked: Int = getColumnIndexOrThrow(_stmt, "sentAcked")
        val _columnIndexOfDeliveredAcked: Int = getColumnIndexOrThrow(_stmt, "deliveredAcked")
        val _columnIndexOfSendStartedAt: Int = getColumnIndexOrThrow(_stmt, "sendStartedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfLocalAttempts: Int = getColumnIndexOrThrow(_stmt, "localAttempts")
        val _result: MutableList<OutboundJob> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboundJob
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpRecipient: String
          _tmpRecipient = _stmt.getText(_columnIndexOfRecipient)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSegments: Int
          _tmpSegments = _stmt.getLong(_columnIndexOfSegments).toInt()
          val _tmpSubId: Int
          _tmpSubId = _stmt.getLong(_columnIndexOfSubId).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpErrorCode: String
          _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          val _tmpErrorMessage: String
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          val _tmpSentAcked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSentAcked).toInt()
          _tmpSentAcked = _tmp != 0
          val _tmpDeliveredAcked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveredAcked).toInt()
          _tmpDeliveredAcked = _tmp_1 != 0
          val _tmpSendStartedAt: Long
          _tmpSendStartedAt = _stmt.getLong(_columnIndexOfSendStartedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpDeliveredAt: Long
          _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          val _tmpNextRetryAt: Long
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
          val _tmpLocalAttempts: Int
          _tmpLocalAttempts = _stmt.getLong(_columnIndexOfLocalAttempts).toInt()
          _item = OutboundJob(_tmpJobId,_tmpRecipient,_tmpText,_tmpSegments,_tmpSubId,_tmpState,_tmpAttempt,_tmpErrorCode,_tmpErrorMessage,_tmpSentAcked,_tmpDeliveredAcked,_tmpSendStartedAt,_tmpCreatedAt,_tmpSentAt,_tmpDeliveredAt,_tmpNextRetryAt,_tmpLocalAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts jobs in any state with sentAcked 0, plus delivered jobs with deliveredAcked 0. Unlike
   * pendingAcks, this count also includes 'claimed' and 'retry' jobs whose sentAcked is still 0.
   */
  public override suspend fun countOutboundPending(): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM outbound_jobs WHERE sentAcked = 0 OR (state = 'delivered' AND deliveredAcked = 0)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts this job's events of kind 'sent' whose ok was stored as 1. Each stored event row counts
   * once, so two rows for the same part count as two.
   */
  public override suspend fun countSentOk(jobId: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM delivery_events WHERE jobId = ? AND kind = 'sent' AND ok = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same count as countSentOk, but for events of kind 'delivered'.
   */
  public override suspend fun countDeliveredOk(jobId: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM delivery_events WHERE jobId = ? AND kind = 'delivered' AND ok = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the resultCode of the lowest-id failed 'sent' event for the job.
   */
  public override suspend fun firstSentFailure(jobId: String): Int? {
    val _sql: String =
        "SELECT resultCode FROM delivery_events WHERE jobId = ? AND kind = 'sent' AND ok = 0 ORDER BY id LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the largest partCount recorded in any event for the job, so events that disagree
   * resolve to the maximum.
   */
  public override suspend fun partCount(jobId: String): Int? {
    val _sql: String = "SELECT MAX(partCount) FROM delivery_events WHERE jobId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the inbound rows whose ids are in the list. Ids that do not exist are simply not
   * matched.
   */
  public override suspend fun deleteInbound(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM inbound_sms WHERE id IN (")
    val _inputSize: Int = ids.size
    // Writes one ? per id into the IN list, so the statement text changes with the list size. Each
    // id uses one bound parameter, which keeps the list within SQLite's limit on parameters per
    // statement. An empty list gives an empty IN list, which SQLite accepts and which matches no
    // rows.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The ids are bound from position 1 upward, in list order, to match the placeholders. A
        // duplicate id binds twice and has no extra effect.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the whole DELETE; there are no result rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the listed inbound rows to 'rejected'. They then drop out of queuedInbound and
   * countInboundQueued but stay stored until pruneInboundRejected removes them. The IN list is
   * built the same way as in deleteInbound.
   */
  public override suspend fun markInboundRejected(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE inbound_sms SET state = 'rejected' WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes rejected inbound rows whose queuedAt is strictly before cutoff. Queued rows are never
   * touched here, however old they are.
   */
  public override suspend fun pruneInboundRejected(cutoff: Long) {
    val _sql: String = "DELETE FROM inbound_sms WHERE state = 'rejected' AND queuedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every inbound row regardless of state.
   */
  public override suspend fun clearInbound() {
    val _sql: String = "DELETE FROM inbound_sms"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites only the two error fields. The job's state is left as it is, and an unknown jobId
   * changes nothing.
   */
  public override suspend fun setJobError(
    jobId: String,
    errorCode: String,
    errorMessage: String,
  ) {
    val _sql: String = "UPDATE outbound_jobs SET errorCode = ?, errorMessage = ? WHERE jobId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, errorCode)
        _argIndex = 2
        _stmt.bindText(_argIndex, errorMessage)
        _argIndex = 3
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the state and both error fields in one statement. It has no guard on the current state,
   * so any state can be set from any other.
   */
  public override suspend fun setJobState(
    jobId: String,
    state: String,
    errorCode: String,
    errorMessage: String,
  ) {
    val _sql: String =
        "UPDATE outbound_jobs SET state = ?, errorCode = ?, errorMessage = ? WHERE jobId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindText(_argIndex, errorCode)
        _argIndex = 3
        _stmt.bindText(_argIndex, errorMessage)
        _argIndex = 4
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves the job to 'sent' and records sentAt only while it is 'claimed' or 'retry'. A late call
   * for a job that is already 'delivered' or 'failed' therefore matches no row and leaves it
   * unchanged.
   */
  public override suspend fun markSent(jobId: String, at: Long) {
    val _sql: String =
        "UPDATE outbound_jobs SET state = 'sent', sentAt = ? WHERE jobId = ? AND state IN ('claimed', 'retry')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets 'delivered' and deliveredAt whatever the current state is, so it can follow a 'failed' or
   * 'unknown' state as well as 'sent'. sentAt is left as it was.
   */
  public override suspend fun markDelivered(jobId: String, at: Long) {
    val _sql: String = "UPDATE outbound_jobs SET state = 'delivered', deliveredAt = ? WHERE jobId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets sentAcked to 1. For a job in 'sent', 'failed' or 'unknown', this removes it from
   * pendingAcks, and the job also becomes eligible for pruneJobs.
   */
  public override suspend fun markSentAcked(jobId: String) {
    val _sql: String = "UPDATE outbound_jobs SET sentAcked = 1 WHERE jobId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets deliveredAcked to 1. A delivered job leaves pendingAcks only once both this flag and
   * sentAcked are 1.
   */
  public override suspend fun markDeliveredAcked(jobId: String) {
    val _sql: String = "UPDATE outbound_jobs SET deliveredAcked = 1 WHERE jobId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Puts the job into 'retry', due at the given time, with the error fields replaced. retriesDue
   * returns it once its now argument reaches that time.
   */
  public override suspend fun scheduleRetry(
    jobId: String,
    at: Long,
    errorCode: String,
    errorMessage: String,
  ) {
    // localAttempts is incremented inside the UPDATE, so it builds on the stored count (2 becomes
    // 3) rather than on a value read earlier. The attempt column is not changed.
    val _sql: String =
        "UPDATE outbound_jobs SET state = 'retry', nextRetryAt = ?, localAttempts = localAttempts + 1, errorCode = ?, errorMessage = ? WHERE jobId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, errorCode)
        _argIndex = 3
        _stmt.bindText(_argIndex, errorMessage)
        _argIndex = 4
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes jobs in 'sent', 'delivered', 'failed' or 'unknown' that have sentAcked 1 and were
   * created strictly before cutoff. deliveredAcked plays no part, and 'claimed' and 'retry' jobs
   * are never pruned here.
   */
  public override suspend fun pruneJobs(cutoff: Long) {
    val _sql: String =
        "DELETE FROM outbound_jobs WHERE state IN ('sent', 'delivered', 'failed', 'unknown') AND sentAcked = 1 AND createdAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every job in any state. Events in delivery_events are left untouched; clearEvents and
   * deleteEvents handle those separately.
   */
  public override suspend fun clearJobs() {
    val _sql: String = "DELETE FROM outbound_jobs"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes events of every kind whose receivedAt is strictly before cutoff. Afterwards, the
   * counts, firstSentFailure and partCount for an affected job see only the events that remain.
   */
  public override suspend fun pruneEvents(cutoff: Long) {
    val _sql: String = "DELETE FROM delivery_events WHERE receivedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all events for one job. After this, partCount returns null for it and both ok counts
   * return 0.
   */
  public override suspend fun deleteEvents(jobId: String) {
    val _sql: String = "DELETE FROM delivery_events WHERE jobId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every event for every job.
   */
  public override suspend fun clearEvents() {
    val _sql: String = "DELETE FROM delivery_events"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are listed, since every column is bound and read as a Long or text
     * directly, and Booleans are mapped to 1/0 by hand.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
