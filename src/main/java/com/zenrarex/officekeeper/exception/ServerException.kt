package com.zenrarex.officekeeper.exception

/**
 * 서버가 요청을 거절했을 때의 오류. errorMessage 는 서버가 보낸 메시지.
 */
class ServerException(val errorMessage: String) : Exception(errorMessage)
