package com.zalvono.sylibx.apivo.response

import com.zalvono.sylibx.apivo.vo.DsmQueryInfoVo
import com.zalvono.sylibx.apivo.vo.base.BaseDataVo

/**
 * Response object which extends BaseDataVo with DsmQueryInfoVo as its data
 */
class ApiInfoResponse : BaseDataVo<DsmQueryInfoVo>()
