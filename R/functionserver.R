# R side of an R function endpoint or custom R prediction endpoint (RFunctionKernel).
# Connects back to the server's link, proves its secret, sources the user's code file, then calls
# the user's function once per request. Each message is a block: a 4-byte big-endian length, then
# that many bytes of UTF-8 JSON.
suppressPackageStartupMessages(library(jsonlite))

readFully <- function(con, n) {
    buf <- raw(0)
    while (length(buf) < n) {
        chunk <- readBin(con, "raw", n = n - length(buf))
        if (length(chunk) == 0) stop("link closed")
        buf <- c(buf, chunk)
    }
    buf
}

readBlock <- function(con) {
    len <- readBin(readFully(con, 4), "integer", size = 4, endian = "big")
    if (len == 0) return("")
    rawToChar(readFully(con, len))
}

writeBlock <- function(con, text) {
    bytes <- charToRaw(enc2utf8(text))
    writeBin(length(bytes), con, size = 4, endian = "big")
    writeBin(bytes, con)
    flush(con)
}

toJson <- function(x) {
    if (is.null(x)) return("null")
    as.character(toJSON(x, auto_unbox = TRUE, null = "null", na = "null", digits = NA))
}

reply <- function(con, ok, reason = NULL, resp = NULL, execTimeUS = NULL) {
    parts <- c(sprintf('"ok":%s', if (ok) "true" else "false"))
    if (!is.null(reason)) parts <- c(parts, sprintf('"reason":%s', toJson(reason)))
    if (!is.null(resp)) parts <- c(parts, sprintf('"resp":%s', resp))
    if (!is.null(execTimeUS)) parts <- c(parts, sprintf('"execTimeUS":%.0f', execTimeUS))
    writeBlock(con, paste0("{", paste(parts, collapse = ","), "}"))
}

# Returns NULL when the code file and the function are found, else the reason.
startFunction <- function(req) {
    if (is.null(req$codeFilePath) || !file.exists(req$codeFilePath))
        return(paste("Code file not found:", req$codeFilePath))
    if (is.null(req$userFunctionName) || req$userFunctionName == "")
        return("No function name given")
    loaded <- tryCatch({ sys.source(req$codeFilePath, envir = globalenv(), keep.source = FALSE); NULL },
                       error = function(e) paste("Failed to load code file:", conditionMessage(e)))
    if (!is.null(loaded)) return(loaded)
    if (!exists(req$userFunctionName, envir = globalenv(), mode = "function"))
        return(paste0("Function '", req$userFunctionName, "' not found in code file"))
    NULL
}

main <- function() {
    port <- as.integer(Sys.getenv("DKU_LINK_PORT"))
    con <- socketConnection(host = "127.0.0.1", port = port, blocking = TRUE, open = "r+b", timeout = 86400)
    writeBlock(con, toJson(list(secret = Sys.getenv("DKU_LINK_SECRET"))))

    start <- fromJSON(readBlock(con), simplifyVector = TRUE)
    failure <- startFunction(start)
    reply(con, is.null(failure), reason = failure)
    if (!is.null(failure)) return(invisible())
    fn <- get(start$userFunctionName, envir = globalenv(), mode = "function")
    asList <- isTRUE(start$passArgumentsAsList)

    repeat {
        req <- fromJSON(readBlock(con), simplifyVector = TRUE)
        params <- if (is.null(req$params)) list() else req$params
        t0 <- proc.time()[["elapsed"]]
        result <- tryCatch({
            ret <- if (asList) fn(params) else do.call(fn, as.list(params))
            list(ok = TRUE, resp = toJson(ret))
        }, error = function(e) list(ok = FALSE, reason = conditionMessage(e)))
        us <- (proc.time()[["elapsed"]] - t0) * 1e6
        reply(con, result$ok, reason = result$reason, resp = result$resp, execTimeUS = us)
    }
}

main()
