package com.zalvono.sylibx.beestation.qc.status

import android.app.Application
import android.content.Context

import com.zalvono.sylibx.beestation.qc.status.floatingicon.FloatingIconManager
import com.zalvono.sylibx.beestation.qc.status.monitoring.MonitorQcStatusService
import com.zalvono.sylibx.syhttp3.relay.utils.RelayCommon

import java.net.URL

/**
 * QC 상태 모니터링 관리자
 */
class QcStatusManager private constructor(private val appContext: Context) {
    
    companion object {
        /**
         * Volatile so the unsynchronized first check in initialize sees a fully published
         * instance.
         */
        @Volatile
        private var INSTANCE: QcStatusManager? = null
        
        /**
         * QcStatusManager 초기화
         *
         * @param application Application 인스턴스
         */
        @JvmStatic
        fun initialize(application: Application) {
            if (INSTANCE == null) {
                // Double-checked locking: repeated or concurrent calls create one instance, and
                // later Application arguments are ignored.
                synchronized(this) {
                    if (INSTANCE == null) {
                        INSTANCE = QcStatusManager(application.applicationContext)
                    }
                }
            }
            // FloatingIconManager도 함께 초기화
            FloatingIconManager.initialize(application)
        }
        
        /**
         * QcStatusManager 인스턴스 가져오기
         *
         * @return QcStatusManager 인스턴스
         * @throws IllegalStateException 초기화되지 않은 경우
         */
        @JvmStatic
        fun getInstance(): QcStatusManager {
            // Throws until initialize has run once.
            return INSTANCE ?: throw IllegalStateException("QcStatusManager not initialized")
        }
    }
    
    /**
     * QC 상태 모니터링 시작
     *
     * @return 서비스 시작 결과
     */
    fun startMonitoring(): Result<Unit> = runCatching {
        // runCatching turns any exception from the service call into a failed Result instead of
        // throwing.
        MonitorQcStatusService.startMonitoring(appContext)
    }
    
    /**
     * 서버 정보 업데이트
     */
    fun updateServerInfo(url: URL?): Result<Unit> =
        updateServerInfo(
            serverId = url?.host,
            isHttps = url?.let { RelayCommon.isHttps(it.protocol) } ?: false
        )
    
    /**
     * 서버 정보 업데이트
     *
     * @param serverId 서버 ID
     * @param isHttps HTTPS 사용 여부
     */
    fun updateServerInfo(serverId: String? = null, isHttps: Boolean = false): Result<Unit> = runCatching {
        // A null url arrives here as a null serverId with isHttps false.
        MonitorQcStatusService.updateServerInfo(appContext, serverId, isHttps)
    }
    
    /**
     * QC 상태 모니터링 중지
     *
     * @return 서비스 중지 결과
     */
    fun stopMonitoring(): Result<Unit> = runCatching {
        MonitorQcStatusService.stopMonitoring(appContext)
    }
}
