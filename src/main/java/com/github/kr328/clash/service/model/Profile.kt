package com.github.kr328.clash.service.model

import java.util.UUID

/** A configuration profile, known by its id. */
data class Profile(val uuid: UUID)
