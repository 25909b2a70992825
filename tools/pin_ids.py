#!/usr/bin/env python3
"""Copies src/main/res to BUILD/pinned-res and adds public.xml entries that pin every resource
present there to its id in R.java (aapt v1 accepts a public id only for an id a values file declares,
so every R.id name is declared too)."""
import os, re, shutil, sys

build = sys.argv[1]
src, out = "src/main/res", os.path.join(build, "pinned-res")
shutil.rmtree(out, ignore_errors=True)
shutil.copytree(src, out)

r = open("src/main/java/com/zensaro/client/android/R.java").read()
ids = {}
for cls, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", r, re.S):
    if cls != "styleable":
        ids[cls] = dict(re.findall(r"int (\w+) = (\d+);", body))

present = {t: {} for t in ids}
for d in os.listdir(out):
    kind = d.split("-")[0]
    for f in os.listdir(os.path.join(out, d)):
        name = f.split(".")[0]
        if kind == "values":
            text = open(os.path.join(out, d, f)).read()
            for tag, n in re.findall(r"<(string-array|integer-array|array|string|color|dimen|style|attr)\b[^>]*\bname=\"([^\"]+)\"", text):
                t = "array" if tag.endswith("array") else tag
                if t in present and not n.startswith("android:"):
                    present[t][n.replace(".", "_")] = n
        elif kind in present:
            present[kind][name] = name

lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
lines += ['    <item type="id" name="%s"/>' % n for n in ids.get("id", {})]
for t, entries in ids.items():
    for n, v in entries.items():
        real = n if t == "id" else present.get(t, {}).get(n)
        if real:
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (t, real, int(v)))
lines.append("</resources>")
os.makedirs(os.path.join(out, "values"), exist_ok=True)
open(os.path.join(out, "values", "public.xml"), "w").write("\n".join(lines) + "\n")
