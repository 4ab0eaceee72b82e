package com.briretia.paylater.utils

import com.blankj.utilcode.util.FileUtils
import java.io.File

/**
 * The hash a downloaded resource is checked against: the file's MD5 in lower-case hex, as the
 * offline packages are checked; empty when the file cannot be read.
 */
fun calculateFileHash(file: File): String = FileUtils.getFileMD5ToString(file).lowercase()
