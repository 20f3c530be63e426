# Run silently in the kernel by NotebookInspector. Each function answers JSON encoded in Base64,
# which the user expression's text shows as a quoted Python string.


def _wtfcode_answer(value):
    import base64
    import json
    return base64.b64encode(json.dumps(value, default=str).encode("utf-8")).decode("ascii")


def _wtfcode_variables(limit):
    import reprlib
    import types
    ip = get_ipython()
    hidden = set(ip.user_ns_hidden) | {"In", "Out", "exit", "quit", "get_ipython"}
    listed = []
    for name, value in list(ip.user_ns.items()):
        if name.startswith("_") or name in hidden:
            continue
        if isinstance(value, (types.ModuleType, types.FunctionType, types.BuiltinFunctionType, type)):
            continue
        listed.append({"name": name, "type": type(value).__name__, "value": reprlib.repr(value).replace("\n", " ")})
    return _wtfcode_answer({"variables": listed[:limit], "more": max(0, len(listed) - limit)})


def _wtfcode_table(name, offset, limit, col_offset, col_limit):
    import json
    ns = get_ipython().user_ns
    if name not in ns:
        raise NameError("name '%s' is not defined" % name)
    value = ns[name]
    try:
        import pandas
    except ImportError:
        pandas = None
    if pandas is not None and isinstance(value, pandas.DataFrame):
        part = value.iloc[offset:offset + limit, col_offset:col_offset + col_limit]
        return _wtfcode_answer({
            "total_rows": value.shape[0],
            "total_columns": value.shape[1],
            "columns": [str(c) for c in part.columns],
            "rows": json.loads(part.to_json(orient="values", date_format="iso")),
        })
    if isinstance(value, (list, tuple)):
        rows = [list(r) if isinstance(r, (list, tuple)) else [r] for r in value]
        width = max((len(r) for r in rows), default=0)
        return _wtfcode_answer({
            "total_rows": len(rows),
            "total_columns": width,
            "columns": [str(c) for c in range(width)][col_offset:col_offset + col_limit],
            "rows": [r[col_offset:col_offset + col_limit] for r in rows[offset:offset + limit]],
        })
    raise TypeError("%s is a %s, not a table" % (name, type(value).__name__))
