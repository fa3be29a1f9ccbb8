package com.zalvono.sylibx.webapi.retrofitConverter

/** The field holding the request's api name. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiName

/** The field holding the request's method. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Method

/** The field holding the request's version. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Version

/** A form parameter; a string that is empty or starts with a number is sent in double quotes. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Param

/** A form parameter sent as it is. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class NoDoubleQuoteParam

/** A Map<String, String> field whose entries are form parameters. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ParamMap
