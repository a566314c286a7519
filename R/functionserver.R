# R side of an R function endpoint or custom R prediction endpoint (RFunctionKernel).
# Connects to 127.0.0.1 on the port in DKU_KERNEL_LINK_PORT, sends the secret from
# DKU_KERNEL_LINK_SECRET as its first block, sources the user's code file, then calls the user's
# function once per request until the link closes. A block is a 4-byte big-endian length, then that
# many bytes of UTF-8 JSON.
suppressPackageStartupMessages(library(jsonlite))

readFully <- function(con, n) {
    buf <- raw(0)
    while (length(buf) < n) {
        chunk <- readBin(con, "raw", n = n - length(buf))
        if (length(chunk) == 0) return(NULL)
        buf <- c(buf, chunk)
    }
    buf
}

# The next request, or NULL when the server closed the link.
readRequest <- function(con) {
    header <- readFully(con, 4)
    if (is.null(header)) return(NULL)
    len <- readBin(header, "integer", size = 4, endian = "big")
    data <- if (len == 0) raw(0) else readFully(con, len)
    if (is.null(data)) return(NULL)
    fromJSON(rawToChar(data), simplifyVector = TRUE)
}

writeBlock <- function(con, text) {
    bytes <- charToRaw(enc2utf8(text))
    # One write, so that the length and the data go out together.
    writeBin(c(writeBin(length(bytes), raw(), size = 4, endian = "big"), bytes), con)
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
    port <- as.integer(Sys.getenv("DKU_KERNEL_LINK_PORT"))
    con <- socketConnection(host = "127.0.0.1", port = port, blocking = TRUE, open = "r+b", timeout = .Machine$integer.max)
    writeBlock(con, toJson(Sys.getenv("DKU_KERNEL_LINK_SECRET")))

    start <- readRequest(con)
    if (is.null(start)) return(invisible())
    failure <- startFunction(start)
    reply(con, is.null(failure), reason = failure)
    if (!is.null(failure)) return(invisible())
    fn <- get(start$userFunctionName, envir = globalenv(), mode = "function")
    asList <- isTRUE(start$passArgumentsAsList)

    repeat {
        req <- readRequest(con)
        if (is.null(req)) return(invisible())
        params <- if (is.null(req$params)) list() else req$params
        t0 <- Sys.time()
        result <- tryCatch({
            ret <- if (asList) fn(params) else do.call(fn, as.list(params))
            # A NULL result leaves "resp" out of the reply.
            list(ok = TRUE, resp = if (is.null(ret)) NULL else toJson(ret))
        }, error = function(e) {
            message("Error in user function: ", conditionMessage(e))
            list(ok = FALSE, reason = conditionMessage(e))
        })
        us <- as.numeric(difftime(Sys.time(), t0, units = "secs")) * 1e6
        reply(con, result$ok, reason = result$reason, resp = result$resp, execTimeUS = us)
    }
}

main()
