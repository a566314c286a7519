"""Serves a Python function endpoint (PyFunctionKernel).

The first request names the code file, the function and the resource folders; each later request
calls the function with its parameters as keyword arguments.
"""
import os
import runpy
import sys
import traceback

from daltetra.kernel_link import Link


def load_function(start):
    """The user function; an exception tells why it cannot be had."""
    code_file = start.get("codeFilePath")
    name = start.get("functionName")
    if not code_file or not os.path.isfile(code_file):
        raise ValueError("Code file not found: %s" % code_file)
    if not name:
        raise ValueError("No function name given")
    for folder in start.get("resourceFolderPaths") or []:
        sys.path.append(folder)
    function = runpy.run_path(code_file, run_name="__dku_function__").get(name)
    if not callable(function):
        raise ValueError("Function '%s' not found in %s" % (name, os.path.basename(code_file)))
    return function


def main():
    link = Link()
    _, function = link.start(load_function)
    if function is None:
        return

    def handle(request):
        try:
            resp = function(**(request.get("params") or {}))
            ok, reason = True, None
        except Exception as e:
            traceback.print_exc()
            resp, ok, reason = None, False, "%s: %s" % (type(e).__name__, e)
        return {"ok": ok, "reason": reason, "resp": resp}

    link.serve(handle)


if __name__ == "__main__":
    main()
